/*
 * Holds the runtime model as a single id-to-entity map. initialize walks the environment's layers
 * in listed order and each layer's files type by type. It parses each element with the first
 * parser whose supports accepts it, so a later entry replaces an earlier one with the same id. The
 * finished map is swapped in at once; a task that builds the compressed JSON is then submitted and
 * its result stored in the global cache, and an InitializeGlobalEvent is published. Solutions add
 * to or remove from the live map, and each change resubmits the cache task.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * 运行时GOT模型：由底层到上层读取各层实体，上层实体替换下层同编号的实体
 */
public class GOTManager {
	private static Logger log = Logger.getLogger(GOTManager.class);

	private final List<Dom4jParserBase<? extends GOT_Entity>> parsers = Arrays.asList(
			new Dom4jMenuParser(), new Dom4jMenuItemParser(), new Dom4jEnumParser(), new Dom4jFormParser());

	/**
	 * volatile, so readers see the map that initialize swaps in. Solution loads and unloads then
	 * change that same map in place.
	 */
	private volatile Map<String, GOT_Entity> entitys = new ConcurrentHashMap<>();

	public void initialize() {
		long timeMillis = System.currentTimeMillis();
		// Built aside so readers keep the old model until every layer is parsed. A parse failure
		// throws before the swap and leaves the old map in place.
		Map<String, GOT_Entity> layerEntitys = new ConcurrentHashMap<>();
		for (LayerDefination layer : ObjectContainer.getInstance(DravedorEnvironment.class).getLayers()) {
			for (EntityType entityType : EntityType.values()) {
				putEntitys(layerEntitys, layer.getEntityBytes(entityType));
			}
		}
		entitys = layerEntitys;
		log.info(String.format("GOT模型加载完成，共%s个实体，耗时%sms", layerEntitys.size(), System.currentTimeMillis() - timeMillis));
		resetGOTBytes();
		ApplicationEventHelper.publishApplicationEvent(new InitializeGlobalEvent());
	}

	// 重新读取方案的实体
	public void loadSolutionEntitys(SolutionDefinition solution) {
		for (EntityType entityType : EntityType.values()) {
			putEntitys(entitys, solution.getEntityBytes(entityType));
		}
		resetGOTBytes();
	}

	// 移除方案的实体
	public void unloadSolutionEntitys(SolutionDefinition solution) {
		for (EntityType entityType : EntityType.values()) {
			// Removes by id only, so an entity with the same id from a lower layer is gone as
			// well, not restored.
			entitys.keySet().removeAll(solution.getEntityDocumentMap(entityType).keySet());
		}
		resetGOTBytes();
	}

	public List<GOT_Entity> getEntitys(EntityType entityType) {
		return entitys.values().stream()
				.filter(entity -> entity.getEntityType() == entityType)
				.collect(Collectors.toList());
	}

	public GOT_Menu getMenu(String id) {
		return getEntity(id, GOT_Menu.class);
	}

	public GOT_MenuItem getMenuItem(String id) {
		return getEntity(id, GOT_MenuItem.class);
	}

	public GOT_Form getForm(String id) {
		return getEntity(id, GOT_Form.class);
	}

	private <T extends GOT_Entity> T getEntity(String id, Class<T> entityClass) {
		// A null id and an entity of another type both give null, e.g. getForm called with a
		// menu's id.
		GOT_Entity entity = id == null ? null : entitys.get(id);
		return entityClass.isInstance(entity) ? entityClass.cast(entity) : null;
	}

	private void putEntitys(Map<String, GOT_Entity> entityMap, List<byte[]> entityBytes) {
		for (byte[] bytes : entityBytes) {
			Element entityElement = EntityNode.parse(bytes).getElement();
			// An element that no parser supports throws and stops the whole load.
			Dom4jParserBase<? extends GOT_Entity> parser = parsers.stream()
					.filter(entityParser -> entityParser.supports(entityElement))
					.findFirst()
					.orElseThrow(() -> new ERPException(String.format("%s类型实体无法解析", entityElement.getName())));
			GOT_Entity entity = parser.parser(entityElement);
			entityMap.put(entity.getId(), entity);
		}
	}

	// 重新生成GOT模型的压缩JSON缓存
	private void resetGOTBytes() {
		CacheHelper.putGlobalCache(GOTManager.class, "GOTBytes", ExecutorServiceUtils.submit(
				() -> ZipUtil.compress(ObjectContainer.getInstance(GOTJSONTranslator.class).translator())));
	}
}
