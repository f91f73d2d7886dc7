/*
 * Declaration order fixes the ordinal sent as the Channel number.
 */
package com.fentavo.cvr_unity_java;

enum ClientChannel
{
    Unset,
    Alpha,
    Beta,
    Release
}
