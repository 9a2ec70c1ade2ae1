/*
 * Plain mutable holder of channel settings; all fields are public and unvalidated.
 */
package com.taldelor.service;

public class LoginParams {
    public int channelId;   
    public int parentId;    
    public int maxUsers;    
    public String name;
    public int flags;   
    public int quality; 
    public String description;
}
