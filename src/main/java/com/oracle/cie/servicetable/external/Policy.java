package com.oracle.cie.servicetable.external;

import java.util.Objects;

/**
 * A policy named by an endpoint. Two policies are equal when their names are.
 */
public class Policy {

    private final String name;

    public Policy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Policy && Objects.equals(name, ((Policy) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
