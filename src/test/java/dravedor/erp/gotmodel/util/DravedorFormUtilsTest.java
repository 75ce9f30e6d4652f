/*
 * Tests DravedorFormUtils in two ways: building a radio refresh argument from an enum entity, and
 * a temporary data-source store keyed by form name and data-source name. The store test runs in
 * order, and each step depends on the rows left by the one before: put three rows, look them up by
 * recId, predicate and QueryTable, remove some, then clean. Each test calls TestServer.port()
 * first, before using the container or the form utilities.
 */
package dravedor.erp.gotmodel.util;

import static org.junit.jupiter.api.Assertions.*;

import dravedor.erp.TestServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.form.plugins.radio.RadioLayout;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.plugins.radio.RadioSetDataArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DravedorFormUtilsTest {
	private static final String FORM = "sys.UserForm";

	/**
	 * Builds one in-memory row with the two columns the store tests read, recId and group.
	 */
	private static Map<String, Object> row(long recId, String group) {
		Map<String, Object> row = new HashMap<>();
		row.put("recId", recId);
		row.put("group", group);
		return row;
	}

	@Test
	void radioRefreshArgFromAnEnum() {
		TestServer.port();
		// The assertions below expect the first Enum entity in the container to be sys.YesNo.
		GOT_Enum yesNo = (GOT_Enum) ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Enum).get(0);
		RadioRefreshArg arg = DravedorFormUtils.buildRadioRefreshArg(yesNo, false);
		assertEquals("SET_DATA", arg.opr);
		RadioSetDataArg data = (RadioSetDataArg) arg.arg;
		assertEquals(RadioLayout.horizontal, data.getLayout());
		// Items map each qualified enum value name to its label.
		assertEquals("{sys.YesNo.No=No, sys.YesNo.Yes=Yes}", data.getItems().toString());
		// Passing true adds one more key, 00000, after the enum values.
		assertEquals("[sys.YesNo.No, sys.YesNo.Yes, 00000]",
				((RadioSetDataArg) DravedorFormUtils.buildRadioRefreshArg(yesNo, true).arg).getItems().keySet().toString());
	}

	@Test
	void temporaryDataPutQueryAndRemove() {
		TestServer.port();
		// Two of the three rows are in group sales, so the predicate lookup below finds 2.
		DravedorFormUtils.putTemporaryDSData(FORM, "User", Arrays.asList(row(1, "admin"), row(2, "sales"), row(3, "sales")));
		assertEquals("admin", DravedorFormUtils.getTemporaryDSData(FORM, "User", 1L).get("group"));
		assertNull(DravedorFormUtils.getTemporaryDSData(FORM, "User", 9L));
		assertEquals(2, DravedorFormUtils.getTemporaryDSData(FORM, "User", row -> "sales".equals(row.get("group"))).size());
		// Both ranges must match: group sales gives recIds 2 and 3, and recId 3 narrows that to
		// one row.
		assertEquals(1, DravedorFormUtils.getTemporaryDSData(FORM, "User", new QueryTable().addRange("group", "sales").addRange("recId", 3L)).size());

		DravedorFormUtils.removeTemporaryDSData(FORM, "User", 2L);
		assertNull(DravedorFormUtils.getTemporaryDSData(FORM, "User", 2L));
		// Removal by predicate drops row 1, so only row 3 remains for the count of 1.
		DravedorFormUtils.removeTemporaryDSData(FORM, "User", row -> "admin".equals(row.get("group")));
		assertEquals(1, DravedorFormUtils.getTemporaryDSData(FORM, "User", row -> true).size());
		DravedorFormUtils.cleanTemporaryDSData(FORM, "User");
		assertTrue(DravedorFormUtils.getTemporaryDSData(FORM, "User", row -> true).isEmpty());

		// An unknown form or data-source name raises NullPointerException, but UserGroup raises
		// ERPException, so that name is handled on a different path.
		assertThrows(NullPointerException.class, () -> DravedorFormUtils.cleanTemporaryDSData("sys.NoForm", "User"));
		assertThrows(NullPointerException.class, () -> DravedorFormUtils.cleanTemporaryDSData(FORM, "Nope"));
		assertThrows(ERPException.class, () -> DravedorFormUtils.cleanTemporaryDSData(FORM, "UserGroup"));
	}
}
