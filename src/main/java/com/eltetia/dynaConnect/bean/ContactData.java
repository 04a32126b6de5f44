/*
 * Pair of a contact's name and phone number, fixed by the constructor.
 */
package com.eltetia.dynaConnect.bean;

/**
 * One phone contact as sent to the PC (SITEDC05): display name and phone number.
 */
public class ContactData {
    private String Name;
    private String Phone;

    public ContactData(String name, String phone) {
        this.Name = name;
        this.Phone = phone;
    }

}
