package com.cmcm.cmgame.cube;

/**
 * Where a card sits: the scene (source) of the cube page, its title and the tab it is on.
 */
public class CubeContainer {
    private String scene;
    private String title;
    private String tabId = "";
    private String cubeId = "";

    public CubeContainer(String scene) {
        this.scene = scene;
        this.cubeId = scene;
    }

    public CubeContainer copy() {
        CubeContainer copy = new CubeContainer(scene);
        copy.title = title;
        copy.tabId = tabId;
        copy.cubeId = cubeId;
        return copy;
    }

    public void setScene(String scene) {
        this.scene = scene;
        this.tabId = scene;
    }

    public String getScene() { return scene; }
    public String getSource() { return scene; }
    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public String getTabId() { return tabId; }
    public String getCubeId() { return cubeId; }
}
