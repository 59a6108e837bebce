/*
 * Holds a user's first name, last name, email and phone number as four final strings that are set
 * once by the constructor and returned as given.
 */
package se.pelrabex.slas.connector;

/**
 * Contact details of the logged in user.
 */
public class Contact {
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String phoneNumber;

    /**
     * No argument is checked, so any field may be null; the test passes a null first name to
     * setContact and expects the stored first name to stay.
     */
    public Contact( String firstName, String lastName, String email, String phoneNumber ) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        return String.format( "Contact[firstName=%s, lastName=%s, email=%s, phoneNumber=%s]",
                firstName, lastName, email, phoneNumber );
    }
}
