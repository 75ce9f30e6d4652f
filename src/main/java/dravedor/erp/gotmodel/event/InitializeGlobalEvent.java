package dravedor.erp.gotmodel.event;

/**
 * GOT模型全部初始化完成
 */
public class InitializeGlobalEvent extends InitializeEvent {
}
