/*
 * Maps a server name of the form EG_ENV_<VAR> to the value of environment variable <VAR>, and
 * returns any other name unchanged.
 */
package com.eg;

public class ZenreroUtil {
    public static String getServerNameFromEnv(String serverName) {
    	
        try {
        	 // The name must be longer than 8 characters: "EG_ENV_X" is returned as is, while
        	 // "EG_ENV_SERVER_NAME" reads SERVER_NAME and falls back to the given name if that
        	 // variable is unset or empty.
        	 if (serverName == null || serverName.length() <= 8 || !serverName.startsWith("EG_ENV_") ) {
                return serverName;
            }

            String envVarName = serverName.substring (7) ;
            if (envVarName == null || envVarName.length() <= 0) return serverName;
            String envVarValue = System.getenv(envVarName) ;
            if (envVarValue == null || envVarValue.length() <= 0) return serverName;
            return envVarValue;
        } catch (Exception ex) {
            ex.printStackTrace();
            return serverName;
        }
    }

	public static void main(String[] args)
	{
		System.out.println(getServerNameFromEnv("EG_ENV_SERVER_NAME"));
	}
}
