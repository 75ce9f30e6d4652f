package dravedor.erp.gotmodel.event;

/**
 * GOT模型初始化事件
 */
public abstract class InitializeEvent {
}
