/*
 * Mutable holder for one domain's settings: domain, numeric ID, server address, password and name.
 * The fields are public, so callers may read and write them without the accessors.
 */
package com.calvavex.psm.models;

public class DomainSetting {

    public String Domain;
    public int ID;
    public String ServerAddress;
    public String Password;
    public String Name;

    public DomainSetting(){}

    public String getDomain() {
        return Domain;
    }

    public void setDomain(String domain) {
        Domain = domain;
    }

    /**
     * Returns the int field boxed as a Number, in practice an Integer.
     */
    public Number ID(){
        return ID;
    }

    public void setID(Number ID){

    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getPassword(){
        return Password;
    }
    public void setPassword(String password) {
        Password = password;
    }

    public void setServerAddress(String serverAddress){
        ServerAddress = serverAddress;
    }

    public String getServerAddress(){
        return  ServerAddress;
    }
}
