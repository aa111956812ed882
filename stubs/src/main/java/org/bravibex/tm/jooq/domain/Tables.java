// Stand-in for the host's jOOQ table classes: the REQUIREMENT_SYNC_EXTENDER table of the JPA entity RequirementSyncExtender.
package org.bravibex.tm.jooq.domain;

import java.sql.Timestamp;

import org.jooq.Record;
import org.jooq.TableField;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.impl.TableImpl;

public final class Tables {

	public static final RequirementSyncExtender REQUIREMENT_SYNC_EXTENDER = new RequirementSyncExtender();

	public static final class RequirementSyncExtender extends TableImpl<Record> {

		public final TableField<Record, String> REMOTE_REQ_ID = createField(DSL.name("REMOTE_REQ_ID"), SQLDataType.VARCHAR, this);
		public final TableField<Record, Long> REMOTE_SYNCHRONISATION_ID = createField(DSL.name("REMOTE_SYNCHRONISATION_ID"), SQLDataType.BIGINT, this);
		public final TableField<Record, Timestamp> REMOTE_LAST_UPDATED = createField(DSL.name("REMOTE_LAST_UPDATED"), SQLDataType.TIMESTAMP, this);

		private RequirementSyncExtender() {
			super(DSL.name("REQUIREMENT_SYNC_EXTENDER"));
		}
	}

	private Tables() {
	}
}
