package com.syviNia.license;

/**
 * Encodes and decodes license keys. Decoded layout of the 30 key letters: 0-1 key1/key2, 2-9 date,
 * 10 key type, 11 domain length, 12-19 domain, 20 key3, 21-23 version, 24 product id, 25-29
 * reseller id.
 */
public class EnDecode {
	private char key1,key2,key3,keyType,decodeKeys[]=new char[50],encodedKeys[]=new char[50];
	private char[] buffer;
	private char keyTypeP,keyTypeT ;	
	private int typeFlag;
	private KeyData resultData;
	
	/*----------------- For PROCESS OF DECODING -----------*/
	/**
	 * This method is used to get back entered string check with its length and and copies a entered Key string in decoderKeys array.
	 * 
	 * It does not consider junk key characters("-" "+" and any special character)
	 *@return int value to indicate weather the process is completed.
	 */
	public int deAlignKeys(char[] key)
	{
		// keyCount indexes decodeKeys; only letters that pass the filter advance it.
		int i=0,keyCount=0;
		int keyL = lenghtOfString( key );
		// A full key is 30 letters plus 7 '-' separators from alignKeys, so 37 characters is the
		// minimum.
		int status = keyL<37?-1 : 0;			
		for(i=0 ;i<keyL ;i++)
		{
			// Keeps only codes 65-95 ('A' to '_'); separators and other characters are dropped.
			if( key[i]>64 && key[i]<96)
			{
				decodeKeys[keyCount++]=key[i];
			}
		}
		// Unused slots are '\0' and are trimmed away, so this counts only the letters actually
		// kept.
		return lenghtOfString(decodeKeys)!= 30?-1:status;
	}
	
	/**
	 * This method is used to get back the string of expiry date from decoder keys array
	 * (mapped from decoder keys array to temporary date char array and assign back)
	 * and return with the status of integrity of the decoded date character array.
	 */
	private int decodeDate()
	{
		int i,dateN, keyLen,status=0;
		char date[]=new char[8] ;
		// key1 and key2 are read here and used by every later decode step, so this must run first.
		key1=decodeKeys[0];	 
		key2=decodeKeys[1];	
		for(dateN=0;dateN<8;dateN++)							//copy the key corresponding to date.
			date[dateN]=decodeKeys[dateN+2];
		keyLen=lenghtOfString(date);
	
		// Digits alternate between the key1 and key2 shifts. Example: key1 'C' encodes '5' as
		// 53+18+67-65 = 73 'I'; 73-18-67+65 gives 53 '5' back.
		for(i=0;i<keyLen;i++)
		{	
			date[i]=(char)(date[i]-18-key1+65);		
			if(date[i]<48||date[i]>57)							//date digit must be between '0'-'9'.
				status=-1;
			// Advances to the odd digit, which uses key2.
			i++ ;
			date[i]=(char)(date[i]-18-key2+65);		
			if(date[i]<48||date[i]>57)							//date digit must be between '0'-'9'.
				status=-1;
		}
		resultData.setExpDate(date);
		return status;			
	}
	
	
	/**
	 * This Method is used to get the string of domain from decoder keys character array
	 * and again the corresponding values are assigned to the separate Key_Data object fields.
	 * This character array is extract from array of decoder keys according to its contained
	 *	key information.
	 *	
	 *  @return Status of integrity of the decoded character array.
	 */
	private int decodeDomain()
	{
		char[] licenseSizeC =new char[5];
		char[] noOfMonthC = new char[3];
		char domain[] = new char[11];
		int j, status;
		int keyLen;

		try{
				// The length was written as length+64, so 'H' (72) minus 16 is '8' (56), which
				// parses to 8.
				keyLen = Integer.parseInt(String.valueOf((char)(decodeKeys[11]-16)));			//length was stored as '@'+length, minus 16 gives its digit.
		}
		catch(Exception e)
		{		
			return -1;
		}
		j=0;
		while(j< keyLen )	
		{
			// Undoes the key shift, wrapping within 'A'-'Z'. Example: key1 'C' turns 'Y' into 'B'
			// (89+3-26 = 66); 66-67+64 = 63 is below 65, and adding 26 gives 89 'Y'.
			if(decodeKeys[j+12]-key1+64 < 65)
			{
				domain[j]=(char)(decodeKeys[j+12]-key1+64+26);
				if(domain[j]<65 || domain[j]>90)
					return -1;
			}
			else
			{
				domain[j]=(char)(decodeKeys[j+12]-key1+64);
				if(domain[j]<65 || domain[j]>90)
					return -1;
			}
			j++;
			if(decodeKeys[j+12] -key2+64 <65)
			{
				domain[j]=(char)(decodeKeys[j+12]-key2+64+26);
				if(domain[j]<65 || domain[j]>90)
					return -1;
			}
			else
			{
				domain[j]=(char)(decodeKeys[j+12]-key2+64);
				if(domain[j]<65 || domain[j]>90)
				{
					return -1;
				}
			}
			j++;
		}

		// This fixed marker is what encodeDomain writes when there is no domain data. It maps to
		// preset values and skips the length check.
		if(String.valueOf(domain).trim().equalsIgnoreCase("MICROWOR"))
		{
			resultData.setLicenseSize(1);
			resultData.setNoOfMonth(1);
			resultData.setProductCode("CI".toCharArray());
			resultData.setProductId(5);
			resultData.setTypeOfLic(2);
			return 0;
		}
		/**** product code: domain[0], domain[1] */
		if (keyLen >= 2)
		{
			char[] productCode = {domain[0],domain[1]};
			resultData.setProductCode(productCode);
		}
		if (keyLen>=6)
		{
			/********** license size: domain[2] .. domain[5] ********/
			licenseSizeC[0] = domain[2];
			licenseSizeC[1] = domain[3];
			licenseSizeC[2] = domain[4];
			licenseSizeC[3] = domain[5];
			// licenseSizeC has 5 slots and the last is '\0'; firstDecode ignores that final
			// character.
			resultData.setLicenseSize(firstDecode(String.valueOf(licenseSizeC)));
		}
		if (keyLen>=8)
		{
			/******************** number of months: domain[6], domain[7] ************ */
			noOfMonthC[0] = domain[6];
			noOfMonthC[1] = domain[7];
			resultData.setNoOfMonth(firstDecode(String.valueOf(noOfMonthC)));
			// Months outside 1-60 reject the key, even though firstEncode could carry values up to
			// 624 in two letters.
			if (resultData.getNoOfMonth() < 1 || resultData.getNoOfMonth() > 60)
			{
				return -1;
			}
		}
		// Only an 8-letter domain is valid. Shorter ones fail here after some fields have already
		// been set.
		if (keyLen != 8)
		{
			return -1;
		}
		status = 0; 
		return (status);		
    }
	
	/**
	 * This Method is used to get the string of license size from decoder keys character array
	 * and assign the corresponding license size value to the separate Key_Data object fields.
	 * The license size value is decoded character decided by the key3 decoded character.
	 */
	public int decodeLicenseSize()
	{
		int status,size;
		size = -1;
		if(key3 == 'A' || key3 == 'B' )
		{
			size = 6;
		}
		if(key3 == 'C' || key3 == 'D' )
		{
			size = 12;
		}
		if(key3 == 'E' || key3 == 'F' )
		{
			size = 25;
		}
		if(key3 == 'G' || key3 == 'H' )
		{
			size = 50;
		}
		if(key3 == 'I' || key3 == 'J' )
		{
			size = 100;
		}
		if(key3 == 'K' || key3 == 'L' )
		{
			size = 250;
		}
		if(key3 == 'M' || key3 == 'N' )
		{
			size = 500;
		}
		if(key3 == 'O' || key3 == 'P' )
		{
			size = 1000;
		}
		if(key3 == 'Q' || key3 == 'R' )
		{
			size = 0;
		}
		if(key3 == 'S' || key3 == 'T' )
		{
			size = 1;
		}
		status=(size==-1)?-1:0;
		resultData.setLicenseSize(size);
		return status;
	}
		
	/**
	 * This Method is used to get the product id from decoder character array
	 * and again assign the corresponding values to the separate KeyData object fields.
	 */
	public int decodeProductId()
	{
		char productId;
		int intCString, status=0;
		// Same shift as the date digits, using key2. The digit must be '0'-'9'.
		productId = (char)(decodeKeys[24]-18-key2+65);
		status = (productId<48 || productId>57)?-1: status;
		if(status == 0)
		{
			intCString = Integer.parseInt(String.valueOf(productId));
			resultData.setProductId(intCString);
		}
		return status;
	}
	
	/**
	 * This Method is used to get the reseller id from decoder character array
	 * and again assign the corresponding values to the separate KeyData object fields.
	 */
	private int decodeResellerID()
	{
		char resellerIdC = decodeKeys[25];
		int status=0;
		char[] resellerId= new char[5];
		// Reseller digits use the key order key3, key2, key1, key2, key3. This matches
		// encodeResellerID.
		resellerId[0] = (char)(resellerIdC-18-key3+65);
		status=(resellerId[0]<48 || resellerId[0]> 57)?-1:status;
		resellerId[1] =(char)(decodeKeys[26]-18-key2+65);
		status=(resellerId[1]<48 || resellerId[1]> 57)?-1:status;
		resellerId[2] = (char)(decodeKeys[27]-18-key1+65);
		status=(resellerId[2]<48 || resellerId[2]> 57)?-1:status;
		resellerId[3] = (char)(decodeKeys[28]-18-key2+65);
		status=(resellerId[3]<48 || resellerId[3]> 57)?-1:status;
		resellerId[4] =(char)(decodeKeys[29]-18-key3+65);
		status=(resellerId[4]<48 || resellerId[4]> 57)?-1:status;
		resultData.setResellerId(resellerId);
		return status;
	}
	
	/**
	 * This Method is used to get the integer value for Type of license from decoder character array
	 * and again assign the corresponding values to the separate KeyData object fields.
	 */
	private int decodeTypeOfLicense()
	{
		int status=0;
		char licType = decodeKeys[10];
		// encode picks keyTypeT from 'A'-'O' and keyTypeP from 'R'-'Z', so each falls inside one
		// of these ranges.
		if(licType>64 && licType<=80)				// 'A'-'P' marks license type 1.
		{
			resultData.setTypeOfLic(1);
		}
		else if(licType>=81 && licType<91)
		{
			resultData.setTypeOfLic(2);
		}
		// Any other letter leaves the type at 0, which is treated as a failure.
		status=(resultData.getTypeOfLic()==0)?-1:status;
		return status;
	}
		
	/**
	 * This Method is used to get the string of version from decoder keys array
	 * and again assign the corresponding string (version) to the separate KeyData object fields.
	 */
	public int decodeversion()
	{
		int status,i;
		char tempc[]= new char[5];
		char version[]= new char[50];
		status = 0;
		// key3 comes from slot 20, so this must run before decodeResellerID, which uses key3.
		key3=decodeKeys[20] ;
	
		for(i=0;i<3;i++)							//copy the key corresponding to version.
			tempc[i]=decodeKeys[i+21];
		
		// The version is rebuilt as digit, '.', digit, letter, for example "2.0H".
		version[0]= (char)(Character.toUpperCase(tempc[0])-18-key2+65);
		if(version[0]<48 ||version[0]>57)		//version digit must be between '0'-'9'.
			status=-1;
		version[1]= '.';
		version[2] =(char)(Character.toUpperCase(tempc[1])-18-key1+65);
		if(version[2]<48||version[2]>57)							//version digit must be between '0'-'9'.
			status=-1;
		
		// Reverses the wrap applied in encodeVersion.
		if(Character.toUpperCase(tempc[2])-key3+64+26 <90)	// letter wrapped around while encoding
		{
			version[3] =(char) (Character.toUpperCase(tempc[2])-key3+64+26);
			if(version[3] <65 || version[3] >90)
				status=-1;
		}
		else
		{
			version[3] =(char) (Character.toUpperCase(tempc[2])-key3+64);
			if(version[3]<65 || version[3] >90)
				status=-1;
		}
		resultData.setVersion(version);
		return status;
    }
	
	/*----------------- FOR PROCESS OF BUILDING ----------------*/
	/**
	* This method generates the encoder keys with help of provides 'KeyData' object previous encoding functions.
	*<p>
    * It is the whole encoder process.Prepares and adds keys to the encoded keys array(buffer).Checks weather the license is compatible with simple
    * (type 'T') version.And according to compatibility save segregated keys to array. 
	*@param result = KeyData object containing all field information for this license.
	*@return Integer representing integrity status of this process
	*/
	public int encode(KeyData result)
	{
		if(lenghtOfString(result.getExpDate())!=8)		return 2;
		if(lenghtOfString(result.getVersion() )!=4)		return 3;
		typeFlag = 0;
		// Keys must be drawn before any field is encoded, because every encoder shifts by them.
		generateRandomKeys();
		encodeDate(result.getExpDate());

		// Version, product id and reseller id are encoded only for versions that compatible()
		// rejects.
		if(!compatible(result.getVersion()))
		{
			if(result.getProductId()>9 || result.getProductId()<=0)			return 4;
			if(result.getLicenseSize()<=0)									return 5;
			if(lenghtOfString(result.getResellerId())!=5)					return 6;
			encodeVersion(result.getVersion());
			encodeProductID(result.getProductId());
			encodeResellerID(result.getResellerId());
		}
		// typeFlag is set by compatible() and forces the 'T' type even for a type 2 license.
		if( result.getTypeOfLic()==1 || typeFlag == 1 )
		{
			keyType=keyTypeT;
		}
		else if( result.getTypeOfLic()==2 )
		{
			keyType=keyTypeP;
		}
		encodeDomain(result.getNoOfMonth(), result.getProductCode(), result.getLicenseSize() );
		buffer= alignKeys();										//returns encoded keys in groups of four separated by '-'.
		return 0;
	}
	
	/**
	* This method encodes the expiry date digits into the encoded keys array.
	* @param expDate expiary date character array to be encrypted
	* @return the given expiry date array
	*/
	public char[] encodeDate(char[] expDate)
	{
		int keyLen,i;
		keyLen= lenghtOfString(expDate);
		// With key1 'A'-'G' and key2 'I'-'O', date digits land between 'B' and 'Y', so deAlignKeys
		// keeps all of them.
		for(i=0;i<keyLen-1;i++)
		{
			if(expDate[i] >46 && expDate[i]<58)			//only characters '/'-'9' are encoded
			{
				encodedKeys[i+2]=(char)(expDate[i]+18+key1-65);
			}					
			i++;
			if(expDate[i] >46 && expDate[i]<58)			//only characters '/'-'9' are encoded
			{
				encodedKeys[i+2]=(char)(expDate[i]+18+key2-65);
			}	
		}
		return expDate;
	}
	
    /**<p>This method is used to encrypts the alphanumeric Key_Data object field(domain) with keytype,licensesize
    *  and returns encrypted Domain character array(domain instance variable).
    *
	*  @param noOfMnth      The Number of months to be encrypted.
	*  @param productId     The product code char array to be encrypted.
	*  @param licenseSize   The Number of user of an eScan License.                                 
    */
	public void encodeDomain(int noOfMnth, char[] productId, int licenseSize )
	{
		
		int keyLen1, j=0,k;
	 	String tmonth, tsize;
	 	char[] domain= new char[11],domainTemp =new char[11];
	 	char temp[]=new char[9];
		keyLen1 = licenseSize;
	
		tsize= firstEncode(String.valueOf(keyLen1));
		tmonth = firstEncode(String.valueOf(noOfMnth));
	
		String prdId = String.valueOf(productId);
		// Combines the product code (2 letters), the size (4 letters) and the first 2 month
		// letters, which gives the 8 domain letters.
		temp= StrCopy(temp, (prdId + tsize + tmonth.substring(0, 2)).toCharArray());

		keyLen1 = lenghtOfString(temp);

		if (keyLen1 > 0)	// Actual domain data is present
		{
			j = 0;
			for (k = 0; k < keyLen1; k++)
			{
				temp[k] = Character.toUpperCase(temp[k]);
				if (temp[k] > 64 && temp[k] < 91)
				{
					domainTemp[j] = temp[k];
					j++;
				}
			}
		}
		else // No domain data: use the fixed marker
		{
			domainTemp = StrCopy(domainTemp, "MICROWOR".toCharArray());
			j=8;
		}
		encodedKeys[10]=keyType;
		/***************** Counting keys size here *************/
		if (j > 9)
		{
			domain = StrLCopy( domain, domainTemp, 8);
			// The length is written as length+64 and read back in decodeDomain by subtracting 16.
			encodedKeys[11]=(char)(lenghtOfString(domain)+64);
		}
		else
		{
			domain = StrLCopy( domain, domainTemp, j);
			encodedKeys[11]=(char)(lenghtOfString(domain)+64);
		}
		// Pads short domains with random letters 'A'-'X' so the key length stays fixed.
		for (k = lenghtOfString(domain); k < 8; k++)
		{
			domain[k]=(char)((int)(Math.random()*24)+65);
		}
		j=0;
		while(j< lenghtOfString(domain)-1)
		{
			// Shifts by key-64 and wraps past 'Z'. decodeDomain reverses this.
			if(domain[j]+key1-64>90)
			{
				encodedKeys[j+12] = (char)(domain[j]+key1-64-26);
			}
			else
			{
				encodedKeys[j+12] = (char)(domain[j]+key1-64);
			}
			j++;
			if(domain[j]+key2-64>90)
			{
				encodedKeys[j+12] = (char)(domain[j]+key2-64-26);
			}
			else
			{
				encodedKeys[j+12] = (char)(domain[j]+key2-64);
			}
			j++;	
		}	
   }
		
	/**
	 * This function is used to encode and save productId in to encoded keys array(decoder keys)
	 * with alphabet to number-letter(A,B,C...) swapping.
	 *@param productID int rep. product id which is to be encoded
	 *@return int productID
	 */
	private int encodeProductID(int productID)
	{
		if(productID+48 >47 && productID+48<58)		//only a single digit '0'-'9' is encoded
		{		
			encodedKeys[24]=(char)(productID+48+18+key2-65);
		}
		return productID;
	}

	/**
	 * This function is used to encode and save resellerID in to encoded keys array
	 * with alphabet to number-letter(A,B,C...) swapping.
	 */
	private char[] encodeResellerID(char[] resellerID)
	{
		String resellerId;
		// Random value from 0 to 99998. Short values are right-padded with '0' to 5 digits.
		resellerId=String.valueOf((int)(Math.random()*99999));
		int tem;
		tem = resellerId.length();
		if(tem<5)
		{
			for(tem++;tem<=5;tem++)
				resellerId = resellerId + "0";
		}
		char[] copiedId= StrCopy(resellerID,resellerId.toCharArray());
		resellerID= StrLCopy(new char[5],copiedId,5);
		
		if(resellerID[0]>47 && resellerID[0] <58)
		{	
			encodedKeys[25]=(char)(resellerID[0]+18+key3-65);
		}	
		if(resellerID[1]>47 && resellerID[1] <58)
		{	
			encodedKeys[26]=(char)(resellerID[1]+18+key2-65);
		}	
		if(resellerID[2]>47 && resellerID[2] <58)
		{	
			encodedKeys[27]=(char)(resellerID[2]+18+key1-65);
		}	
		if(resellerID[3]>47 && resellerID[3] <58)
		{	
			encodedKeys[28]=(char)(resellerID[3]+18+key2-65);
		}	
		if(resellerID[4]>47 && resellerID[4] <58)
		{	
			encodedKeys[29]=(char)(resellerID[4]+18+key3-65);
		}	
		return copiedId;
	}

	 /**
	  * This Method is used to encode the character array (version) and store this 	encrypted version character array into encoded keys array (decoder keys)
	  * with alphabet to number-letter(A,B,C...) swapping.
	  */
	public void encodeVersion(char[] version )
	{
		// key3 is stored in plain form so decodeversion can recover it.
		encodedKeys[20]=key3;
		if( (int)(Character.toUpperCase(version[0])) >47 && (int)(Character.toUpperCase(version[0])) < 58)
		{
			encodedKeys[21]=(char)( (int)(Character.toUpperCase(version[0]))+18+key2-65);
		}
		if( (int)(Character.toUpperCase(version[2])) >47 && (int)(Character.toUpperCase(version[2])) <58)
		{
			encodedKeys[22]=(char)((int)(Character.toUpperCase(version[2]))+18+key1-65);
		}
		
		// The version letter is shifted by key3 with wrap. For version[0] and version[2] only
		// digits are encoded.
		if( Character.toUpperCase(version[3])  > 64 && Character.toUpperCase(version[3])  < 91)
		{
			if(Character.toUpperCase(version[3])+key3-64 >90)
			{
				encodedKeys[23]=(char)((char)(Character.toUpperCase(version[3])+key3-64-26));
			}
			else
			{
				encodedKeys[23]=(char)((char)(Character.toUpperCase(version[3])+key3-64));
			}
		}
	}
	
	
	
	/**
	 * This method is used to get the integer value from the string passed to it and is inverse operation of firstEncode().
	 * 
	 * [Each string digit is treated as separate digit.So this method is used to decode each string digit]
	 * 
	 * This return the value of integer by converting each String digit to number using alphabet set for encoding/decoding :-
	 * 	ABCDEFGHIJKLMNOPQRSTUVWXY  
	 * 
	 * This printable alphabet is used to encode Number value to Alphabets(Uppercase). It will encode the Number to base of 25 string.
	 * 
	 * @param input STRING, This var. is key with which numeric value is assigned for further operation.
	 * @return Numeric Value Of Encoded String.
	 */
	private int firstDecode(String input)
	{
		int  decode, tempt;
		decode=0;
		// Stops one character short because callers pass arrays with a trailing '\0'. Digits are
		// read least significant first in base 25. Example: "FB" gives 5 + 1*25 = 30.
		for(tempt=0; tempt<input.length() -1 ; tempt++)
		{	
			decode+= (int)((input.charAt(tempt) - 65) * Math.pow(25 ,tempt));
		}
		return decode;
	}

	/**
	 * This return the value of String by converting each String digit to number using alphabet set for encoding/decoding :-
	 * 	ABCDEFGHIJKLMNOPQRSTUVWXY  
	 * 
	 *	This Number value is encoded to base of 25 string with printable alphabets (Uppercase).
	 *	Four alphabet letters are maintained.
	 * 
	 * @param input STRING, This var. is the numeric value to be encoded.
	 * @return Alphanumeric Value Of Assigned String.
	 */
	private String  firstEncode( String input)
	{
		int Val=0,temp;
		char[] temp2= new char[4];
		String temp1="";
		// Writes base-25 letters least significant first and pads with 'A' to 4 letters. Example:
		// 30 becomes "FBAA", and 0 becomes "AAAA". Values of 25^4 or more overflow temp2.
		Val = Integer.parseInt(input);
		temp=0 ;
		while(Val>0)
		{
			temp2[temp] = (char)((Val%25)+65); 
			Val= Val/25 ;
			temp++;

		}
		if(temp != 4)
		{
			while(temp != 4)
			{
				temp2[temp]= (char)65;
				temp=temp+1;
			}
		}
		for(temp=0;temp<4;temp++)
		{
			temp1=temp1 + temp2[temp];
		}
		return temp1;
	}


	/**
	* This method generates the encoder keys (letters for key1, key2 and key3 and for the key types)
	* these keys are used for further encoding or encrypting each Value(nonkey) for Key_Data object fields.
	* <p>
	* key1 and key2 are untouched in each encoding or encyrpting for each Key_Data object fields.
	* <p>
	* A random value is assigned to each key type (type 'P' ||'T').
	* 
	*@see #encodeDate(char []) , #encodeDomain(int,char[],int) , #encodeVersion(char[])
	*/
	public void generateRandomKeys()
	{		
		// key1 is 'A'-'G', key2 is 'I'-'O', key3 is 'A'-'B', keyTypeT is 'A'-'O' and keyTypeP is
		// 'R'-'Z'. Together these keep every encoded character inside the 65-95 range that
		// deAlignKeys keeps.
		key1=(char)((int)((int)(Math.random()*7)+65));
		key2=(char)((int)((int)(Math.random()*7)+73));
		key3=(char)((int)((int)(Math.random()*2)+65));
		keyTypeT=(char)((int)((int)(Math.random()*15)+65));// Char which contains randam.
		keyTypeP=(char)((int)((int)(Math.random()*9)+82));
		encodedKeys[0] = key1; 
		encodedKeys[1] = key2;

	}

	/**
	 * This methods returns the save encoded keys for further use.
	 * 
	 * @return the encoded key array (buffer) 
	 */
	public char[] getBuffer() {
		return buffer;
	}
	
	/**
	 * This method return result of retrieved keys
	 * @return KeyData type object(containing information of all key related field )
	 */
	public KeyData getResult() {
		return resultData;
	}

	/**
	 * This method set result of retrieving keys
	 */
		public void setResult(KeyData result) {
		this.resultData = result;
	}
	
	/**
	 * This method is used to perform check the string length of input string through specified instance of the given string in variable of String object.
	 * @param s char array to get length if toString() method is called
	 * @return integer length of entered character string array
	 */
	private int lenghtOfString(char[] s)
	{
		// Trim drops '\0' padding at either end, so unfilled array slots do not count.
		return String.valueOf(s).trim().length();
	}
	
	/**
	 * Copies character array from string(source)    to string (destination)
	 * @param dst - destination of copying (char array)
	 * @param  src - source of copying (char array)
	 * @return the destination array.
	 */
	private char[] StrCopy(char[] dst, char[]src)
	{
		int lengthOfSource =lenghtOfString(src);
		int lengthOfDestination=dst.length;
		int i;
		int lengthToCopy = lengthOfDestination < lengthOfSource ? lengthOfDestination : lengthOfSource;
		for(i=0;i<lengthToCopy;i++)
		{
			dst[i] = src[i];
		}
		return dst;
	}
	
	/**
	 * Copies the specified number of characters from source to destination
	 * @param dst - destination of copying (char array)
	 * @param src - source of copying (char array)
	 * @param specified_length - the number of characters to be copied
	 * @return the destination array
	 */
	private char[]  StrLCopy(char[] dst, char[]src,int specified_length)
	{
		int lengthToCopy  = dst.length < specified_length  ? dst.length : specified_length ;
		for(int i = 0; i <lengthToCopy; i++)
		{
			dst[i] = src[i];
		}
		return dst ;
	}

	/**
	 * This Method is used to check the compatibility for the license type .Returns compatibility status of vector.
	 * @param version char array to be checked for compatibility
	 * @return boolean status of compatibility
	 */
	private boolean compatible(char[] v)
	{
		boolean status = false;
		// Versions with a major digit above 2, or 2 with a minor digit above 0, are incompatible.
		// "2.0" is compatible only when its letter is 'H' or lower. Anything below 2 is
		// compatible.
		if (v[0] > '2')
			return false;
		
		if (v[0] == '2')
		{
			if (v[2] < '0' || v[2] > '0')
			{
			}
			else
			{
				// Any 2.0 letter after 'A' sets typeFlag, so those keys are always encoded as the
				// 'T' type.
				if (Character.toUpperCase(v[3]) > 'H')
					typeFlag = 1;
				else if (Character.toUpperCase(v[3]) > 'A')
					typeFlag = 1;
			}
			if (v[2] > '0')
				return false;
			if (v[2] == '0')
			{
				status = Character.toUpperCase(v[3]) <= 'H' ? true : false;
				return status;
			}
		}
		status = true;
		return status;
	}
	
	/**
	 * This Method decodes the given license key into a new KeyData result.
	 * 
	 * 	@return int value to tell its validation check.
	 * 		0 on success, otherwise the number (1-7) of the decoding step that failed.
	 */
	public int tDecode(char []inputKey)
	{
		// A fresh KeyData is used per decode so that getTypeOfLic()==0 detects an unset type.
		resultData = new KeyData();
		if(deAlignKeys(inputKey) == -1)
		{
			return 1;
		}
		// Order matters: the date step sets key1/key2 and the version step sets key3 before later
		// steps use them.
		if(decodeDate() == -1)
		{
			return 2;
		}
		if(decodeTypeOfLicense() == -1)
		{
			return 3;
		}
		if(decodeversion() == -1)
		{
			return 4;
		}
		if(decodeProductId() == -1)
		{
			return 5;
		}
		if(decodeResellerID() == -1)
		{
			return  6;
		}
		if(decodeDomain() == -1)
		{
			return 7;
		}
		return 0;
	}
	
	/**
	 * This Method joins the encoded keys into groups of four characters separated by "-".
	 */
	private char[] alignKeys()
	{
		int i = 0,j=0,keyL;
		char[] buffer= new char[5];
		char[] Tbuffer= new char[50];


		keyL = lenghtOfString( encodedKeys);

		while( i<keyL )
		{
			j = 0;

			while(j<4 && i<keyL)
			{
				buffer[j] = encodedKeys[i];
				j++;
				i++;
			}
			Tbuffer = (String.valueOf(Tbuffer).trim()+String.valueOf(buffer).trim()).toCharArray();
			buffer = new char[buffer.length]; //clear buffer
			// No '-' after the last group, so 30 letters give 37 characters.
			if (i < keyL)
			{
				Tbuffer = (String.valueOf(Tbuffer).trim()+"-").toCharArray();// Add the "-" too.
			}
		}
		return Tbuffer;
	}
	
}
