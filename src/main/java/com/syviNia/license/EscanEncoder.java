package com.syviNia.license;

public class EscanEncoder {

	public static String  androidEncode ( String email )
	 {
		 int i = 0;
		 // key1 is 'A'..'G' and key2 is 'I'..'O'; they become the first two output characters.
		 char key1 = (char)(((int)(Math.random()*7))+((int)'A'));
    	 char key2 = (char)(((int)(Math.random()*7))+((int)'I'));
    	 String encodedEmail = String.valueOf(key1) +String.valueOf(key2);
    	  if(email == null || email.trim().length() == 0)
    	  {
    		  email = "UNKNOWN";
    	  }
    	 email = email.trim().toUpperCase();
		 
		 if( (key1>64 && key1<=72) && (key2>72 && key2<82))
		 {
			 while( i< email.length() )
				{
					char c = (char)email.charAt(i);
					if(((int)c) == 123)
					{
						encodedEmail += "{";
						i++;
						continue;
					}
					if( ((int)c)>=32 && ((int)c) <=96 )
					{
						if(((int)c) == 32)
						{
							c=(char)124 ;
						}
						else
						{
							// Even positions shift by key2-64 and odd ones by key1-64. The prefix
							// has two characters, so the decoder, which reads from index 2, sees
							// the same parity. Example: 'A' at index 0 with key2 'I' gives
							// 65+9=74, 'J'.
							if(i%2==0)
							{
								c=(char)(((int)c) + key2 -64);
							}
							else
							{
								c= (char)(((int)c) + key1 -64);
							}
							// Wraps results past '`' back by 64: 'Z' plus 9 gives 99, which is
							// stored as 35, '#'.
							if( ((int)c) > 96 )
							{
								c= (char)(((int)c) - 64);
							}
						}
					}
					else
					{
						c=(char)126 ;
					}
					encodedEmail+= String.valueOf(c) ;
					i++;
				}
		 }
		 else
		 {
			 return email;
		 }
		 return encodedEmail;
	 }
	
	public static String  androidDecode( String email )
	 {
		 int i = 0;
		 if(email == null || email.trim().length() == 0)
   	  	 {
			 return "UNKNOWN";
   	  	 }
		 if(email.length() < 1)
		 {
			 return email;
		 }
		 email =email.trim().toUpperCase();
		 char key1 = (char)email.charAt(0);
    	 char key2 = (char)email.charAt(1);
    	 String decodedEmail= ""; 
		 
		 if( ((int)key1)> 64 && ((int)key1) <=72  && ((int)key2) >72 && ((int)key2) <=81) 
		 {
			 i=2;
			 while( i< email.length() )
			{
				char c = (char)email.charAt(i);
				if(((int)c) == 123)
				{
					decodedEmail += "{";
					i++;
					continue;
				}
				if(((int)c) == 124)
				{
					c=' ' ;
				}
				else if( ((int)c)>=32 && ((int)c) <=96 )
				{
					if(i%2==0)
					{
						c=(char)(((int)c) - key2 +64);
					}
					else
					{
						c= (char)(((int)c) - key1 +64);
					}
					// Undoes the encoder's wrap: '#' (35) minus 9 gives 26, and adding 64 restores
					// 'Z'.
					if( ((int)c) <=32 )
					{
						c= (char)(((int)c) + 64);
					}
				}
				else
				{
					c=(char)126 ;
				}
				decodedEmail+= String.valueOf(c) ;
				i++;
			}
		 }
		 else
		 {
			 return email;
		 }
		 return decodedEmail;
}
	
}
