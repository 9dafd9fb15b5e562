// Stand-in for the Google Drive Android API's Query, not the real library: files matching every
// filter.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

public final class Query {

	private final List<Filter> filters;

	private Query(List<Filter> filters) {
		this.filters = filters;
	}

	public boolean matches(Metadata m) {
		for (Filter f : filters)
			if (!f.matches(m))
				return false;
		return true;
	}

	public static final class Builder {
		private final List<Filter> filters = new ArrayList<>();

		public Builder addFilter(Filter filter) {
			filters.add(filter);
			return this;
		}

		public Query build() {
			return new Query(new ArrayList<>(filters));
		}
	}
}
