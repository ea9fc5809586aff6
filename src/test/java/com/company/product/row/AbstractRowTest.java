/*
 * A minimal AbstractRow subclass is used to check generateId: 5000 ids made one after another must
 * each sort after the one before as strings, all have the same length, end in the row's suffix and
 * start with digits derived from the current time. TestRow only supplies the schema that
 * AbstractRow asks for.
 */
package com.company.product.row;

import org.junit.jupiter.api.Test;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractRowTest {

    /** Two-column row whose id column is the second one. */
    static class TestRow extends AbstractRow {
        private static final long serialVersionUID = 1L;

        TestRow() {
            // There is one slot for each of the two columns; both start out null until generateId
            // fills in the id.
            super(new Object[2]);
        }

        @Override public Class<?>[] getClasses() { return new Class<?>[]{String.class, String.class}; }
        @Override public JDBCType[] getColumnTypes() { return new JDBCType[]{JDBCType.VARCHAR, JDBCType.VARCHAR}; }
        @Override public String[] getColumnNames() { return new String[]{"ExternalId", "Id"}; }
        @Override public String getTableName() { return "Test"; }
        /**
         * The primary index 1 points to the column Id, the one the test reads back with
         * getGenericColumnValue(1) after generateId.
         */
        @Override public int[] getPrimaryIndexes() { return new int[]{1}; }
        @Override public int[] getNullableIndexes() { return new int[]{}; }
        @Override public int[] getNotNullIndexes() { return new int[]{0, 1}; }
        @Override public IndexDefinition[] getCommonIndexes() {
            return new IndexDefinition[]{IndexDefinition.EXTERNAL_ID, IndexDefinition.INTERNAL_ID};
        }
        @Override public TestRow newInstance() { return new TestRow(); }
        @Override public String getIdSuffix() { return "TR"; }
    }

    @Test
    void generatedIdsSortAsStringsInCreationOrder() {
        List<String> ids = new ArrayList<>();
        // With 5000 ids, many are created within the same millisecond, so the ordering and length
        // checks also cover ids that share a timestamp.
        for (int i = 0; i < 5000; i++) {
            TestRow row = new TestRow();
            row.generateId(null);
            ids.add((String) row.getGenericColumnValue(1));
        }
        for (int i = 1; i < ids.size(); i++) {
            assertTrue(ids.get(i - 1).compareTo(ids.get(i)) < 0, ids.get(i - 1) + " !< " + ids.get(i));
            assertEquals(ids.get(0).length(), ids.get(i).length());
        }
        assertTrue(ids.get(0).endsWith("TR"));
        // clock-based, so ids of a later run sort after those of this one
        long number = Long.parseLong(ids.get(0).substring(0, ids.get(0).length() - 2));
        assertTrue(number / 1000 > System.currentTimeMillis() - 60_000L);
    }
}
