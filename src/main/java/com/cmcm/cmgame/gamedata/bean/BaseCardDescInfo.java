package com.cmcm.cmgame.gamedata.bean;

/**
 * descBean基类，不同的view类型解析不同的descBean
 */
public class BaseCardDescInfo {
}
