package com.syviNia.common;

import com.syviNia.mdm.adp.R;

/**
 *
 * class to customize the product
 */
public final class CustomizableClass {

	// Enum for Products
	public enum Products {

		NORMAL,
		DATAWIND,
		TWINMOS,
		VNM,
		TOUCHMATE,
		ANTIVIRUSPRO,
		KARBONN,
		ALPHAMART,
		CORPORATE,
		END_POINT_SECURITY

	}

	/* Product offered to client. */
	public static final Products PRODUCT = Products.CORPORATE;

	/** Name of the selected PRODUCT */
	public static final String PRODUCT_FOR = PRODUCT.toString();

	public static final String URL0 = "http://db.vendor.example/mwscnew/partner/partnerupdates.asp";

	public static final String URL1 = "http://db.vendor.example/mwscnew/partner/partnerupdates.asp";

	public static final String URL2 = "http://db.vendor.example/mwscnew/partner/partnerupdates.asp";

	public static final String URL3 = "http://db.vendor.example/mwscnew/partner/partnerupdates.asp";

	public static final String CURRENT_PRODUCT_PID = "5CI";

	public static final int UPDATE_NOTIFICATION_PERIOD = 7;

	public static final int EVALUATION_PERIOD = 14;

	/* Contains website Home Link */
	public static final String DEVELOPER_LINK_ANTIVIRUSPRO = "http://www.partner.example/";

	/** Contains Forums Link */
	public static final String FORUMS_LINK = "http://forums.vendor.example";

	/** Contains the Knowledge Base Link */
	public static final String ONLINE_KNOWLEDGE_BASE = "http://www.vendor.example/wiki";

	/* Contains Mail Id of the Developer */
	public static final String DEVELOPER_EMAILID_ANTIVIRUSPRO = "info@partner.example";

	/* Contains SMS Server Number */
	public static final String SMS_SERVER = "+10000000000";

	/* Uninstall link */
	public static final String VNM_UNINSTALL_LINK = "http://db.vendor.example/mwscnew/model/modeluninstall.asp";

	/** Contains the Forum Mail Id */
	public static final String FORUM_MAILID_ANTIVIRUSPRO = "support@partner.example";

	public static final boolean isLogoClickable = true;



	/** Contains PID and Company link */
	public static final String BUY_NOW_LINK = "http://www.vendor.example/link.asp?pid=5IA"
			+ "&pageid=EMTS01&productFor="
			+ PRODUCT_FOR;


	/* Developer Link */
	public static final String DEVELOPER_LINK = "http://www.vendor.example";

	/* Developer Mail Id. */
	public static final String DEVELOPER_EMAILID = "sales@vendor.example";

	/* Forum Mail Id. */
	public static final String FORUM_MAILID = "gsupport@vendor.example";

	/* Panel Logo */
	public static final int PANEL_RIGHT_LOGO_RESOURCE = R.drawable.top_help;

}
