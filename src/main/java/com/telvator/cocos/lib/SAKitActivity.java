/*
 * Lets an activity perform the reload plugin's SAKit reload request.
 */
package com.telvator.cocos.lib;

public interface SAKitActivity
{
    String reloadSAKit(Object rtnObject);

}
