/*
 * Carries the four strings passed to the SDK's door-opening call: user id, key name, community and
 * key id. It has no setters, and the door screen receives it serialized in its Intent extras under
 * "key".
 */
package com.seltetec.openDoor;

import java.io.Serializable;

public class DoorKey implements Serializable {

    private static final long serialVersionUID = 4272878171794387249L;
   
    private String userId;
    private String keyName;
    private String community;
    private String keyId;
    
    public DoorKey(String userId, String keyName, String community, String keyId) {
        super();
        this.userId = userId;
        this.keyName = keyName;
        this.community = community;
        this.keyId = keyId;
    }
 
    
    public String getUserId() {
        return userId;
    } 

    public String getKeyName() {
        return keyName;
    }

    public String getCommunity() {
        return community;
    } 

    public String getKeyId() {
        return keyId;
    }

}
