/*
 * Converts JSON-shaped Java values to and from text with one shared Jackson ObjectMapper and binds
 * them with JDBC type OTHER. Reads return whatever Jackson produces for Object.class: maps, lists,
 * strings, numbers or booleans. Comparison, hashing and copying all go through JSON, so two values
 * are equal when their JSON trees match, and a copy shares no mutable objects with its original.
 */
package io.taltelix.persistence.hibernate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate 5 user type that stores JSON values (Map / List) in a PostgreSQL
 * {@code jsonb} column. Registered as {@code @TypeDef(name = "json", typeClass = JsonStringType.class)}.
 */
public class JsonStringType implements UserType {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public JsonStringType() {
    }

    @Override
    public int[] sqlTypes() {
        return new int[] {Types.OTHER};
    }

    @Override
    public Class<?> returnedClass() {
        return Object.class;
    }

    @Override
    public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        // Compares JSON trees, so a HashMap and a LinkedHashMap with the same entries are equal
        // regardless of key order; Hibernate relies on this to detect dirty values.
        return MAPPER.valueToTree(x).equals(MAPPER.valueToTree(y));
    }

    @Override
    public int hashCode(Object x) throws HibernateException {
        // Hashes the same tree that equals compares, so equal values get equal hashes; null hashes
        // to 0.
        return x == null ? 0 : MAPPER.valueToTree(x).hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws HibernateException, SQLException {
        String json = rs.getString(names[0]);
        if (json == null) {
            return null;
        }
        return fromJson(json);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws HibernateException, SQLException {
        if (value == null) {
            // A null value is written as SQL NULL, not as the JSON literal null.
            st.setNull(index, Types.OTHER);
            return;
        }
        st.setObject(index, toJson(value), Types.OTHER);
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        if (value == null) {
            return null;
        }
        // Copies by serializing and parsing again, so the snapshot Hibernate keeps cannot be
        // changed by edits to the entity's value; a value Jackson cannot serialize fails here with
        // a HibernateException.
        return fromJson(toJson(value));
    }

    @Override
    public boolean isMutable() {
        // Because the type is mutable, Hibernate keeps a deepCopy snapshot and compares it with
        // equals to catch in-place edits.
        return true;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        // The cached form is the JSON string, which is Serializable; assemble parses it back.
        return value == null ? null : toJson(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return cached == null ? null : fromJson((String) cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        // On merge, the detached value is copied rather than shared with the managed entity.
        return deepCopy(original);
    }

    private static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new HibernateException("Could not serialize value to JSON", e);
        }
    }

    private static Object fromJson(String json) {
        try {
            // Jackson builds JSON objects as LinkedHashMap and arrays as ArrayList, so key order
            // survives a round trip.
            return MAPPER.readValue(json, Object.class);
        } catch (JsonProcessingException e) {
            throw new HibernateException("Could not parse JSON value", e);
        }
    }
}
