/*
 * Keeps menu node definitions contributed at runtime, grouped by menu id, and applies each to both
 * the menu entity's XML text and its in-memory node tree. register checks that the menu exists and
 * that the name is new, then injects the definition and stores it. The constructor's listeners
 * replay the stored definitions when global or solution initialize events fire, and prune them
 * when a solution is unloaded. An injection builds an XML element from the definition and rejects
 * id or name clashes before changing anything. It then inserts the element into the reparsed
 * entity XML, parses it into a MenuNode placed in the tree, hides any replaced nodes in both
 * forms, and refreshes the cached compressed JSON.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.event.InitializeEventListener;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeType;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuSubDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MenuRegistryImpl implements MenuRegistry {

    private static final Logger log = Logger.getLogger(MenuRegistryImpl.class);

    /**
     * Menu id to the definitions registered for it, kept in registration order so the initialize
     * events replay them in that order; the lists are plain ArrayLists created by register.
     */
    private Map<String,List<MenuNodeDefinition>> menuNodeDefinitions = new ConcurrentHashMap<>();

    /**
     * Turns an injected XML element into the matching GOT_Menu.MenuNode object.
     */
    private Dom4jMenuParser menuParser = new Dom4jMenuParser();

    /**
     * The listeners are registered here, so the registry must exist before the initialize or
     * unload events fire for replay or pruning to happen.
     */
    public MenuRegistryImpl() {

        //应用启动初始化事件
        ApplicationEventHelper.addApplicationListener(new InitializeEventListener() {

            @Override
            protected void onInitializeGlobalEvent(InitializeGlobalEvent event) {

                // Replays every stored definition for each menu entity that has any, in stored
                // order; each entity of type Menu is cast to GOT_Menu.
                ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Menu).forEach((menuEntity)->{

                    if (menuNodeDefinitions.containsKey(menuEntity.getId())) {

                        //注入所有已注册的菜单项
                        menuNodeDefinitions.get(menuEntity.getId()).forEach((menuNodeDefinition) -> {

                            injectMenuNodeToMenu((GOT_Menu) menuEntity,menuNodeDefinition);
                        });
                    }
                });
            }

            @Override
            public void onInitializeSolutionEvent(InitializeSolutionEvent event) {

                ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Menu).forEach((menuEntity)->{

                    // Only app-layer menus are replayed for a solution; menus of other layers are
                    // left to the global event.
                    if ("app".equals(menuEntity.getCreatedLayer())) {

                        // The solution name is the id up to its last dot, e.g. "sales.MainMenu"
                        // gives "sales"; ids here must contain a dot, since lastIndexOf returns -1
                        // otherwise and substring(0,-1) throws.
                        String entitySolutionName = menuEntity.getId().substring(0,menuEntity.getId().lastIndexOf("."));

                        if (event.getSolutionName().equals(entitySolutionName)) {

                            if (menuNodeDefinitions.containsKey(menuEntity.getId())) {

                                //注入所有已注册的菜单项
                                menuNodeDefinitions.get(menuEntity.getId()).forEach((menuNodeDefinition) -> {

                                    injectMenuNodeToMenu((GOT_Menu) menuEntity,menuNodeDefinition);
                                });
                            }
                        }
                    }
                });

            }
        });

        //应用Solution卸载事件
        ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadedEvent>() {
            @Override
            public void onApplicationEvent(SolutionUnLoadedEvent event) {

                // This is a live view of the ConcurrentHashMap, whose iterator tolerates the
                // remove on the line below during the loop.
                Set<String> menuIdSet = menuNodeDefinitions.keySet();

                for(String menuId : menuIdSet){

                    GOT_Menu menuEntity =ObjectContainer.getInstance(GOTManager.class).getMenu(menuId);

                    //如果是卸载方案的工程层创建的，直接删除
                    // For an app-layer menu owned by the unloaded solution, all of its
                    // definitions are dropped. For other menus, app-layer menus of other
                    // solutions included, only the definitions contributed by that solution are
                    // dropped.
                    if ("app".equals(menuEntity.getCreatedLayer())
                            && event.getSolutinName().equals(menuId.substring(0,menuId.lastIndexOf(".")))) {

                        menuNodeDefinitions.remove(menuId);
                    } else {

                        // Removing through the iterator edits the stored list in place, so later
                        // replays no longer see these definitions.
                        ListIterator<MenuNodeDefinition> iterator = menuNodeDefinitions.get(menuId).listIterator();

                        while(iterator.hasNext()) {

                            MenuNodeDefinition menuNodeDefinition = iterator.next();

                            if (event.getSolutinName().equals(menuNodeDefinition.getSolutionName())) {

                                iterator.remove();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void register(MenuNodeDefinition menuNodeDefinition) {

        // A null definition fails here, before anything is logged or looked up.
        Objects.requireNonNull(menuNodeDefinition,"注入菜单项错误，菜单项定义不允许为空");

        log.info(String.format("菜单%s注入%s类型菜单项【id=%s，name=%s，label=%s】",
                menuNodeDefinition.getMenuId(),menuNodeDefinition.getMenuNodeType(),
                menuNodeDefinition.getId(),
                menuNodeDefinition.getName(),menuNodeDefinition.getLabel()));

        // The menu must already be loaded; otherwise an ERPException is thrown and nothing is
        // stored or injected.
        GOT_Menu menuEntity = ObjectContainer.getInstance(GOTManager.class).getMenu(menuNodeDefinition.getMenuId());

        if (menuEntity == null) {

            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("注入菜单项错误，菜单%s不存在",menuNodeDefinition.getMenuId()));
        }

        //检查是否存在重复注册
        if (menuNodeDefinitions.containsKey(menuNodeDefinition.getMenuId())) {

            // Copies the stored list into a queue so that the breadth-first walk can add MenuSub
            // children without touching the stored list; nested definitions are checked as well as
            // top-level ones.
            LinkedList<MenuNodeDefinition> queue = new LinkedList<>(menuNodeDefinitions.get(menuNodeDefinition.getMenuId()));

            while (true) {

                MenuNodeDefinition definition = queue.poll();

                if (definition == null) {
                    break;
                }

                // Only the new definition's own name is compared, not those of its children; a
                // match logs a warning and returns without injecting or storing.
                if (definition.getMenuId().equals(menuNodeDefinition.getMenuId()) &&
                        definition.getName().equals(menuNodeDefinition.getName())
                        ) {
                    log.warn(String.format("注册菜单项【%s】错误，Menu【%s】已注册相同名称的菜单项",menuNodeDefinition.getName(),menuNodeDefinition.getMenuId()));
                    return;
                }

                if (definition.getMenuNodeType() == MenuNodeType.MenuSub) {

                    MenuSubDefinition menuSubDefinition = (MenuSubDefinition)definition;

                    queue.addAll(menuSubDefinition.getChildMenuNodeDefinitions());
                }
            }
        }

        // The list is created on the first registration for a menu and put into the map before
        // injection, so a failed first injection leaves an empty list behind.
        List<MenuNodeDefinition> menuNodeDefinitionList = menuNodeDefinitions.get(menuNodeDefinition.getMenuId());

        if (menuNodeDefinitionList == null) {

            menuNodeDefinitionList = new ArrayList<>();

            menuNodeDefinitions.put(menuNodeDefinition.getMenuId(), menuNodeDefinitionList);
        }

        // The definition is stored only after injection succeeds, so a definition that
        // injectMenuNodeToMenu rejects is not applied again by the initialize events.
        injectMenuNodeToMenu(menuEntity,menuNodeDefinition);

        menuNodeDefinitionList.add(menuNodeDefinition);
    }

    /**
     * Validation runs before any change, so an id or name clash leaves the entity as it was. After
     * that the order is: rewrite the XML, parse the node, place it in the tree, hide replaced
     * nodes, then refresh the cache.
     */
    private void injectMenuNodeToMenu(GOT_Menu menuEntity,MenuNodeDefinition menuNodeDefinition) {

        //先将菜单项定义转换为XML元素
        Element menuNodeElement = buildMenuNodeElement(menuNodeDefinition,null);

        //检查是否包含@id /@name不能重复
        List<Element> childMenuItems = menuNodeElement.selectNodes(".//MenuRefMenuItem | .//MenuSub");
        // selectNodes returns only the descendants, so the root is added at index 0 to be checked
        // too; a MenuSub with two items yields three elements.
        childMenuItems.add(0,menuNodeElement);
        for(Element element : childMenuItems) {
            String menuNodeId = element.attributeValue("id");
            String menuNodeName = element.attributeValue("name");
            // Clashes are checked only against nodes already in the menu, by id and then by name.
            if (menuEntity.getMenuNode(menuNodeId) != null) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("注入菜单节点【%s %s】错误，存在相同@id的菜单节点",element.attributeValue("type"),menuNodeId));
            }
            if (menuEntity.getMenuNodeByName(menuNodeName) != null) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("注入菜单项【%s %s】错误，存在相同@name的菜单项",element.attributeValue("type"),menuNodeName));
            }
        }

        try {

            // The entity XML is reparsed for each injection and written back to xmlText at the end
            // of the try block.
            org.dom4j.Document document = DocumentHelper.parseText(menuEntity.getEntityXml());

            Element entityElement = document.getRootElement();

            // The new element goes after prevSibling under the parent when both exist, or after
            // prevSibling wherever it is found. Otherwise it goes first ("-1", after Properties) or
            // is appended at the end of the parent or the root.
            if (menuEntity.getMenuNode(menuNodeDefinition.getParentId()) != null) {

                //找到父节点
                Element parentElement = (Element) entityElement.selectSingleNode(String.format(".//*[@id='%s']", menuNodeDefinition.getParentId()));

                // dom4j's elements() is a live list, so inserting into it inserts into the
                // document.
                List<Element> siblingElements = parentElement.elements();

                //默认加到最后一个
                int index = siblingElements.size();

                if (menuEntity.getMenuNode(menuNodeDefinition.getPrevSiblingId()) != null) {

                    // prevSibling is searched only among the parent's direct children. If it lives
                    // elsewhere the lookup yields null, indexOf gives -1 and the index becomes 0.
                    Element prevSiblingElement = (Element) parentElement.selectSingleNode(String.format("./*[@id='%s']", menuNodeDefinition.getPrevSiblingId()));
                    // Example: with B at index 2 the new element goes to index 3, directly after
                    // B.
                    index = siblingElements.indexOf(prevSiblingElement) + 1;
                } else if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) {

                    //放在第一个菜单节点（属性之后）
                    index = siblingElements.indexOf(parentElement.element("Properties")) + 1;
                }

                siblingElements.add(index, menuNodeElement);

            } else if (menuEntity.getMenuNode(menuNodeDefinition.getPrevSiblingId()) != null) {

                //找到上一个兄弟节点
                Element prevSiblingElement = (Element) entityElement.selectSingleNode(String.format(".//*[@id='%s']", menuNodeDefinition.getPrevSiblingId()));

                // The element is inserted beside prevSibling in prevSibling's real parent, which
                // may be a nested MenuSub.
                List<Element> siblingElements = prevSiblingElement.getParent().elements();

                int index = siblingElements.indexOf(prevSiblingElement) + 1;

                siblingElements.add(index, menuNodeElement);

            } else if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) {

                //放在第一个菜单节点（属性之后）
                entityElement.elements().add(entityElement.elements().indexOf(entityElement.element("Properties")) + 1, menuNodeElement);

            } else {

                // The fallback appends at the end of the menu root.
                entityElement.elements().add(menuNodeElement);
            }

            // First breadth-first pass over the new definition and all nested children: each
            // replaceTo target is hidden in the XML.
            LinkedList<MenuNodeDefinition> queue = new LinkedList<>(Arrays.asList(menuNodeDefinition));

            while(true) {

                MenuNodeDefinition definition = queue.poll();

                if (definition == null) {
                    break;
                }

                if (StringUtils.isNotBlank(definition.getReplaceTo())) {

                    // The target must have the same element name as the replacing definition's
                    // type, so a MenuSub can only hide a MenuSub and an item only an item.
                    Element replaceToElement = (Element) entityElement.selectSingleNode(String.format(".//%s[@id='%s']",
                            definition.getMenuNodeType().name(), definition.getReplaceTo()));

                    if (replaceToElement != null) {

                        // Selects the Property element whose Name text is Visible by stepping back
                        // up from the Name element.
                        Element visibleProperty = (Element) replaceToElement.selectSingleNode("./Properties/Property/Name[text()='Visible']/..");

                        if (visibleProperty != null) {
                            visibleProperty.element("Value").setText("false");
                        } else {
                            log.warn(String.format("Menu【id=%s】实体%s【id=%s】类型节点缺少Visible属性，无法替换隐藏", definition.getMenuId(), definition.getMenuNodeType().name(), definition.getReplaceTo()));
                        }
                    } else {
                        log.warn(String.format("Menu【id=%s】内部节点%s不存在，无需替换", definition.getMenuId(), definition.getReplaceTo()));
                    }
                }

                if (definition.getMenuNodeType() == MenuNodeType.MenuSub) {

                    MenuSubDefinition menuSubDefinition = (MenuSubDefinition)definition;

                    queue.addAll(menuSubDefinition.getChildMenuNodeDefinitions());
                }
            }

            // Stores the modified document as the entity's XML text.
            menuEntity.xmlText = entityElement.asXML();

        } catch (DocumentException e) {

            // A parse failure is raised as a WARN-type ERPException; the node tree is then left
            // unchanged.
            throw new ERPException(ERPExceptionType.WARN,String.format("解析Menu XML错误：%s",menuEntity.getId()),e);
        }

        /**
         *  以下为解析XML成菜单对象
         */
        GOT_Menu.MenuNode menuNode = null;

        //解析菜单项，生成菜单项对象
        if (menuNodeDefinition.getMenuNodeType() == MenuNodeType.MenuRefMenuItem) {

            // Parses the same element object that was inserted into the document, so it carries
            // its final children.
            menuNode = menuParser.parserMenuRefMenuItem(menuEntity, menuNodeElement);

        } else if (menuNodeDefinition.getMenuNodeType() == MenuNodeType.MenuSub) {

            menuNode = menuParser.parserMenuSub(menuEntity, menuNodeElement);

        } else {

            // Other node types are rejected here, after the XML text has already been rewritten.
            throw new ERPException(ERPExceptionType.ERROR, "此功能暂不支持");
        }

        /**
         * 维护菜单对象实例
         */
        GOT_Menu.MenuNode parentMenuNode = menuEntity.getMenuNode(menuNodeDefinition.getParentId());

        // Places the node in the tree. Under a MenuSub parent it goes after prevSibling when
        // present, first when prevSiblingId is "-1", and last otherwise. With no parent it goes
        // after prevSibling wherever that is, as in the XML. Otherwise, or with a parent that is
        // not a MenuSub, the same "-1" or append rule applies to the menu's top-level nodes.
        if (parentMenuNode != null) {

            if (parentMenuNode instanceof GOT_Menu.MenuSub) {

                GOT_Menu.MenuSub menuSub = (GOT_Menu.MenuSub) parentMenuNode;

                GOT_Menu.MenuNode prevSiblingMenuNode = menuSub.getMenuNode(menuNodeDefinition.getPrevSiblingId());

                if (prevSiblingMenuNode != null) {

                    // Example: with the prevSibling at position 1 in nodes, the new node lands at
                    // position 2.
                    menuSub.nodes.add(menuSub.nodes.indexOf(prevSiblingMenuNode) + 1, menuNode);

                } else {

                    if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) {

                        menuSub.nodes.add(0, menuNode);
                    } else {
                        menuSub.nodes.add(menuNode);
                    }
                }
            } else {

                if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) {

                    menuEntity.nodes.add(0, menuNode);
                } else {
                    menuEntity.nodes.add(menuNode);
                }
            }
        } else if (menuEntity.getMenuNode(menuNodeDefinition.getPrevSiblingId()) != null) {

            //与XML一致，放在上一个兄弟节点之后（可在子菜单中）
            GOT_Menu.MenuNode prevSiblingMenuNode = menuEntity.getMenuNode(menuNodeDefinition.getPrevSiblingId());

            // When the prevSibling's parent is not a MenuSub, null included, the menu's top-level
            // list is used.
            GOT_Menu.MenuNode prevSiblingParentMenuNode = prevSiblingMenuNode.getParentMenuNode();

            List<GOT_Menu.MenuNode> siblingMenuNodes = prevSiblingParentMenuNode instanceof GOT_Menu.MenuSub
                    ? ((GOT_Menu.MenuSub) prevSiblingParentMenuNode).nodes : menuEntity.nodes;

            siblingMenuNodes.add(siblingMenuNodes.indexOf(prevSiblingMenuNode) + 1, menuNode);

        } else {

            if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) {

                menuEntity.nodes.add(0, menuNode);
            } else {

                menuEntity.nodes.add(menuNode);
            }
        }

        // Second breadth-first pass: the same replaceTo targets are hidden in the object tree, so
        // it agrees with the XML.
        LinkedList<MenuNodeDefinition> queue = new LinkedList<>(Arrays.asList(menuNodeDefinition));

        while(true) {

            MenuNodeDefinition definition = queue.poll();

            if (definition == null) {
                break;
            }

            if (StringUtils.isNotBlank(definition.getReplaceTo())) {

                GOT_Menu.MenuNode replaceToMenuNode = menuEntity.getMenuNode(definition.getReplaceTo());

                if (replaceToMenuNode != null) {

                    replaceToMenuNode.setVisible(false);

                } else {

                    log.warn(String.format("Menu【id=%s】内部节点%s不存在，无需替换",definition.getMenuId(),definition.getReplaceTo()));
                }
            }

            if (definition.getMenuNodeType() == MenuNodeType.MenuSub) {

                MenuSubDefinition menuSubDefinition = (MenuSubDefinition)definition;

                queue.addAll(menuSubDefinition.getChildMenuNodeDefinitions());
            }
        }

        //重置json缓存
        CacheHelper.removeGlobalCache(GOTManager.class,"GOTBytes");

        // Each injection replaces the GOTBytes entry with a newly submitted task that translates
        // the whole GOT to JSON and compresses it. A replay of many definitions therefore submits
        // one task per definition.
        CacheHelper.putGlobalCache(GOTManager.class, "GOTBytes",
                ExecutorServiceUtils.submit(new Callable<byte[]>() {

            @Override
            public byte[] call(){

                long timeMillis = System.currentTimeMillis();

                String jsonGot = ObjectContainer.getInstance(GOTJSONTranslator.class).translator();

                byte[] bytes = ZipUtil.compress(jsonGot);

                log.debug(String.format("GOT转换JSON完成耗时%sms", System.currentTimeMillis() - timeMillis));

                return bytes;
            }}));
    }

    /**
     * Builds the element recursively: with a null parent it makes a detached root, otherwise it
     * appends a child, so a MenuSub yields its whole subtree in definition order.
     */
    private Element buildMenuNodeElement(MenuNodeDefinition menuItemDefinition, Element parentElement) {

        String menuItemElementName = menuItemDefinition.getMenuNodeType().name();

        Element menuItemElement = parentElement == null ? DocumentHelper.createElement(menuItemElementName)
                : parentElement.addElement(menuItemElementName);

        menuItemElement.addAttribute("id", menuItemDefinition.getId());

        menuItemElement.addAttribute("name", menuItemDefinition.getName());

        // Every injected node is marked with the plg layer for both the created and the modified
        // layer.
        menuItemElement.addAttribute("createdLayer", "plg");

        menuItemElement.addAttribute("modifiedLayer", "plg");

        // Properties is always the first child, which the "-1" placement relies on to put nodes
        // right after it.
        Element propertiesElement = menuItemElement.addElement("Properties");

        List<GOTProperty> menuItemProperties = menuItemDefinition.getProperties();

        for (GOTProperty property : menuItemProperties) {

            Element propertyElement = propertiesElement.addElement("Property");

            propertyElement.addElement("Name").setText(property.getName());

            Element valueElement = propertyElement.addElement("Value");

            // A null value leaves an empty Value element rather than omitting it.
            if (property.getValue() != null) {

                valueElement.setText(property.getValue());
            }

            // These optional reference attributes are written only when non-blank.
            if (StringUtils.isNotBlank(property.getInnerId())) {
                propertyElement.addAttribute("innerid", property.getInnerId());
            }

            if (StringUtils.isNotBlank(property.getRefEntitytId())) {

                propertyElement.addAttribute("refentityid", property.getRefEntitytId());
            }

            if (StringUtils.isNotBlank(property.getRefInnerId())) {

                propertyElement.addAttribute("refinnerid", property.getRefInnerId());
            }
        }

        if (menuItemDefinition.getMenuNodeType() == MenuNodeType.MenuSub) {

            MenuSubDefinition menuSubDefinition = (MenuSubDefinition)menuItemDefinition;

            List<? extends MenuNodeDefinition> childMenuItemDefinitions = menuSubDefinition.getChildMenuNodeDefinitions();

            for (MenuNodeDefinition childMenuItemDefinition : childMenuItemDefinitions) {

                buildMenuNodeElement(childMenuItemDefinition, menuItemElement);
            }
        }

        return menuItemElement;
    }
}
