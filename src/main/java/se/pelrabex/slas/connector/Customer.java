/*
 * Holds a customer's number, name and invoice address. Number and name are fixed at construction,
 * but the address can change, so a caller can read a Customer, change its address and pass it back
 * to setCustomer.
 */
package se.pelrabex.slas.connector;

/**
 * The customer that the logged in user belongs to.
 */
public class Customer {
    private final String customerNo;
    private final String name;
    /**
     * Not final, unlike the other fields, so that setInvoiceAddress can replace it.
     */
    private String invoiceAddress;

    public Customer( String customerNo, String name, String invoiceAddress ) {
        this.customerNo = customerNo;
        this.name = name;
        this.invoiceAddress = invoiceAddress;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public String getName() {
        return name;
    }

    public String getInvoiceAddress() {
        return invoiceAddress;
    }

    public void setInvoiceAddress( String invoiceAddress ) {
        this.invoiceAddress = invoiceAddress;
    }

    @Override
    public String toString() {
        return String.format( "Customer[customerNo=%s, name=%s, invoiceAddress=%s]", customerNo, name, invoiceAddress );
    }
}
