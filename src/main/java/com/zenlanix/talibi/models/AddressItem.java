package com.zenlanix.talibi.models;

/**
 * A row of the address list: type 1 is an address, any other type a header that shows the
 * address's title.
 */
public class AddressItem {

    private final int type;
    private final Address address;

    public AddressItem(int type, Address address) {
        this.type = type;
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public Address getAddress() {
        return address;
    }
}
