/*
 * Builds one JSON object that maps each loaded entity's id to its stored XML, walking entity types
 * in enum order; the true argument keeps that insertion order.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import com.alibaba.fastjson.JSONObject;

/**
 * 将GOT模型转换为JSON：实体编号到其当前XML
 */
public class GOTJSONTranslator {

	public String translator() {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		JSONObject gotJSON = new JSONObject(true);
		for (EntityType entityType : EntityType.values()) {
			for (GOT_Entity entity : gotManager.getEntitys(entityType)) {
				gotJSON.put(entity.getId(), entity.getEntityXml());
			}
		}
		return gotJSON.toJSONString();
	}
}
