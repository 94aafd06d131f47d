/*
 * Holds a category's id and name. Equality and hashing use only the id, while sorting compares
 * names without regard to case.
 */
package com.bravazo.picfolio.data;

import java.io.Serializable;

public class SnapCategory implements Serializable, Comparable<SnapCategory> {
    /**
     * Fixed so serialized categories stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = -6402580143479889486L;

    private String m_id = null;
    private String m_name = null;

    public SnapCategory(String id, String name) {
        m_id = id;
        m_name = name;
    }

    public String getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public int hashCode() {
        // m_id must be non-null for hashing.
        return m_id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SnapCategory)) return false;
        // Ids alone decide equality, so two categories with the same id match even when their
        // names differ.
        return m_id.equals(((SnapCategory) o).m_id);
    }

    /**
     * Orders categories by name, ignoring case. Both names must be non-null.
     */
    @Override
    public int compareTo(SnapCategory compare) {
        return m_name.toLowerCase().compareTo(compare.getName().toLowerCase());
    }
}
