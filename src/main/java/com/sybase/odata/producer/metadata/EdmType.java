package com.sybase.odata.producer.metadata;

import java.sql.Types;

import org.odata4j.edm.EdmSimpleType;

/**
 * The Edm types of property values, each with its odata4j simple type.
 */
public enum EdmType {
    EDM_BINARY(EdmSimpleType.BINARY),
    EDM_STRING(EdmSimpleType.STRING),
    EDM_BOOLEAN(EdmSimpleType.BOOLEAN),
    EDM_BYTE(EdmSimpleType.BYTE),
    EDM_SBYTE(EdmSimpleType.SBYTE),
    /** A boolean held in a byte column; its values are those of Edm.SByte. */
    EDM_BOOLEAN_BYTE(EdmSimpleType.SBYTE),
    EDM_INT16(EdmSimpleType.INT16),
    EDM_INT32(EdmSimpleType.INT32),
    EDM_INT64(EdmSimpleType.INT64),
    EDM_GUID(EdmSimpleType.GUID),
    EDM_DECIMAL(EdmSimpleType.DECIMAL),
    EDM_SINGLE(EdmSimpleType.SINGLE),
    EDM_DOUBLE(EdmSimpleType.DOUBLE),
    EDM_DATETIME(EdmSimpleType.DATETIME),
    EDM_TIME(EdmSimpleType.TIME),
    EDM_DATETIME_OFFSET(EdmSimpleType.DATETIMEOFFSET);

    private final EdmSimpleType<?> simpleType;

    private EdmType(EdmSimpleType<?> simpleType) {
        this.simpleType = simpleType;
    }

    public EdmSimpleType<?> getSimpleType() {
        return simpleType;
    }

    /**
     * Finds the type of an Edm type name such as "Edm.Int32".
     *
     * @throws MetadataException the name is no Edm type
     */
    public static EdmType typeFromName(String name) throws MetadataException {
        // Searches in declaration order and returns the first match, so "Edm.SByte" always gives
        // EDM_SBYTE, never EDM_BOOLEAN_BYTE, which shares its simple type.
        for (EdmType type : values()) {
            if (type.simpleType.getFullyQualifiedTypeName().equals(name)) {
                return type;
            }
        }
        // A null or unknown name, or one that differs only in case, throws.
        throw new MetadataException(30097, name);
    }

    /**
     * @return the Edm type of a database column of the given java.sql.Types type
     */
    public static EdmType typeFromSqlType(int sqlType) {
        // EDM_SBYTE, EDM_GUID and EDM_BOOLEAN_BYTE never come from here. TINYINT becomes the
        // unsigned Edm.Byte.
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return EDM_BOOLEAN;
            case Types.TINYINT:
                return EDM_BYTE;
            case Types.SMALLINT:
                return EDM_INT16;
            case Types.INTEGER:
                return EDM_INT32;
            case Types.BIGINT:
                return EDM_INT64;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return EDM_DECIMAL;
            case Types.REAL:
                return EDM_SINGLE;
            case Types.FLOAT:
            case Types.DOUBLE:
                return EDM_DOUBLE;
            // DATE shares Edm.DateTime with TIMESTAMP, since this enum has no date-only type.
            case Types.DATE:
            case Types.TIMESTAMP:
                return EDM_DATETIME;
            case Types.TIME:
                return EDM_TIME;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return EDM_DATETIME_OFFSET;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return EDM_BINARY;
            // Every other type, such as CHAR, VARCHAR, CLOB or OTHER, is served as a string.
            default:
                return EDM_STRING;
        }
    }
}
