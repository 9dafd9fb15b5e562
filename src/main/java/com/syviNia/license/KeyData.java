/*
 * Holds the fields of a license key as plain values, with getters and setters that do no checks.
 * Array fields are stored and returned by reference, so a change a caller makes to an array passed
 * in or returned also shows up in this object.
 */
package com.syviNia.license;

public class KeyData {

	private char productCode[];
	private char expDate[];
	private int licenseSize;
	private char resellerId[];
	private int productId;
	private char version[];
	private int typeOfLic;
	private int noOfMonth;

	/**
	 * Arguments come in a different order from the fields: version is third, productId comes
	 * before licenseSize, and nom fills noOfMonth.
	 */
	public KeyData(char[] productCode, char[] expDate, char[] version,
			int productId, int licenseSize, char[] resellerId, int typeOfLic,
			int nom) {
		super();
		this.productCode = productCode;
		this.expDate = expDate;
		this.licenseSize = licenseSize;
		this.productId = productId;
		this.resellerId = resellerId;
		this.version = version;
		this.typeOfLic = typeOfLic;
		this.noOfMonth = nom;
	}

	/**
	 * Leaves every array null and every int zero until the setters are called.
	 */
	public KeyData() {
	}

	public char[] getExpDate() {
		return expDate;
	}

	public void setExpDate(char[] expDate) {
		this.expDate = expDate;
	}

	public int getLicenseSize() {
		return licenseSize;
	}

	public void setLicenseSize(int licenseSize) {
		this.licenseSize = licenseSize;
	}

	public int getNoOfMonth() {
		return noOfMonth;
	}

	public void setNoOfMonth(int noOfMonth) {
		this.noOfMonth = noOfMonth;
	}

	public char[] getProductCode() {
		return productCode;
	}

	public void setProductCode(char[] productCode) {
		this.productCode = productCode;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public char[] getResellerId() {
		return resellerId;
	}

	public void setResellerId(char[] resellerId) {
		this.resellerId = resellerId;
	}

	public int getTypeOfLic() {
		return typeOfLic;
	}

	public void setTypeOfLic(int typeOfLic) {
		this.typeOfLic = typeOfLic;
	}

	public char[] getVersion() {
		return version;
	}

	public void setVersion(char[] version) {
		this.version = version;
	}

}
