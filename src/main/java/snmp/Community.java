/*
 * Value wrapper for a community string. It is compared and hashed by its text, so two instances
 * with the same value are equal, and two null values are equal too. toString returns the raw
 * value, which is null when built with null.
 */
package snmp;

import java.io.Serializable;
import java.util.Objects;

public class Community implements Serializable {
    private final String value;

    public Community(String value) {
        this.value = value;
    }

    public boolean isValid() {
        if (this.value == null) {
            return false;
        } else {
            // Accepts 1 to 15 ASCII letters or digits: "public" passes, while "", "a-b", a space
            // and a 16-character string fail.
            return this.value.length() >= 1 && this.value.length() <= 15 && this.value.matches("^[a-zA-Z0-9]+$");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Community)) {
            return false;
        } else {
            Community community = (Community) o;
            return Objects.equals(this.value, community.value);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.value);
    }

    @Override
    public String toString() {
        return this.value;
    }
}
