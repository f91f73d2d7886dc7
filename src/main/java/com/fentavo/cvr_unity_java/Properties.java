/*
 * Gson-written device properties; Channel holds a ClientChannel ordinal, not its name.
 */
package com.fentavo.cvr_unity_java;

class Properties
{
    String Id;
    String DeviceSecret;
    int Channel;
    String DeviceJWT;

    String DisplayName;
    ConnectInfo OrganizationInfo;
    boolean TiltToSpin;
    String LastModified;
}
