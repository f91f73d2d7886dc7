/*
 * Id and last-modified pair, written by Gson as OrganizationInfo.
 */
package com.fentavo.cvr_unity_java;

class ConnectInfo
{
    int Id;
    String LastModified;
}
