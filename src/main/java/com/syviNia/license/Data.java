/*
 * Holds the details sent for a device registration as plain strings, filled either field by field
 * through the setters or all at once through the long constructor.
 */
package com.syviNia.license;

public class Data {

	/**
	 * Fields are package-private, so classes in this package can read them directly as well as
	 * through the getters.
	 */
	String productId;
	String name;
	String email;
	String country;
	String imei;
	String macId;
	String modelName;
	String tempLicKey;
	String eScanVersion;
	String androidVersion;
	String operatorCountry;
	/**
	 * Like totalEvaluationPeriod and elapsedTime, this is kept as text and is never parsed or
	 * checked against a set of values here.
	 */
	String typeOfLic;
	String totalEvaluationPeriod;
	String elapsedTime;
	String recoveryPassword;
	/**
	 * Holds whatever string the caller formats; no date parsing happens in this class.
	 */
	String currentDate;
	String productFor;
	String shortCode;

	/**
	 * Leaves every field null until the setters fill it.
	 */
	public Data(){}
	
	

	
	/**
	 * Parameter order differs from field order: name, email and country come before productId, and
	 * country is assigned before email. Arguments must follow this list, not the field list. Every
	 * value is stored as given, with no check for null or format.
	 */
	public Data(String name,String email,String country, String imei, String macId, String modelName, String productId, String tempLicKey, String eScanVersion,
			String androidVersion, String operatorCountry, String typeOfLic, String totalEvaluationPeriod,String elapsedTime,String recoveryPassword,String currentDate,String productFor, String shortCode) 
	{
		super();
		this.name = name;
		this.country=country;
		this.email = email;
		this.imei = imei;
		this.macId = macId;
		this.modelName = modelName;
		this.productId = productId;
		this.tempLicKey = tempLicKey;
		this.eScanVersion = eScanVersion;
		this.androidVersion = androidVersion;
		this.operatorCountry = operatorCountry;
		this.typeOfLic = typeOfLic;
		this.totalEvaluationPeriod = totalEvaluationPeriod;
		this.elapsedTime = elapsedTime;
		this.recoveryPassword = recoveryPassword;
		this.currentDate = currentDate;
		this.productFor=productFor;
		this.shortCode = shortCode;
		
	}



	/**
	 * Getters and setters only read or replace one field; none validates or trims, and null is
	 * accepted.
	 */
	public String getAndroidVersion() {
		return androidVersion;
	}



	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}



	public String getCountry() {
		return country;
	}



	public void setCountry(String country) {
		this.country = country;
	}



	public String getCurrentDate() {
		return currentDate;
	}



	public void setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
	}



	public String getElapsedTime() {
		return elapsedTime;
	}



	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}



	public String getEmail() {
		return email;
	}



	public void setEmail(String email) {
		this.email = email;
	}



	public String geteScanVersion() {
		return eScanVersion;
	}



	public void seteScanVersion(String eScanVersion) {
		this.eScanVersion = eScanVersion;
	}



	public String getImei() {
		return imei;
	}



	public void setImei(String imei) {
		this.imei = imei;
	}



	public String getMacId() {
		return macId;
	}



	public void setMacId(String macId) {
		this.macId = macId;
	}



	public String getModelName() {
		return modelName;
	}



	public void setModelName(String modelName) {
		this.modelName = modelName;
	}



	public String getName() {
		return name;
	}



	public void setName(String name) {
		this.name = name;
	}



	public String getOperatorCountry() {
		return operatorCountry;
	}



	public void setOperatorCountry(String operatorCountry) {
		this.operatorCountry = operatorCountry;
	}



	public String getProductId() {
		return productId;
	}



	public void setProductId(String productId) {
		this.productId = productId;
	}



	public String getRecoveryPassword() {
		return recoveryPassword;
	}



	public void setRecoveryPassword(String recoveryPassword) {
		this.recoveryPassword = recoveryPassword;
	}



	public String getTempLicKey() {
		return tempLicKey;
	}



	public void setTempLicKey(String tempLicKey) {
		this.tempLicKey = tempLicKey;
	}



	public String getTotalEvaluationPeriod() {
		return totalEvaluationPeriod;
	}



	public void setTotalEvaluationPeriod(String totalEvaluationPeriod) {
		this.totalEvaluationPeriod = totalEvaluationPeriod;
	}



	public String getTypeOfLic() {
		return typeOfLic;
	}



	public void setTypeOfLic(String typeOfLic) {
		this.typeOfLic = typeOfLic;
	}



	public String getShortCode() {
		return shortCode;
	}



	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}



	public String getProductFor() {
		return productFor;
	}



	public void setProductFor(String productFor) {
		this.productFor = productFor;
	}

}
