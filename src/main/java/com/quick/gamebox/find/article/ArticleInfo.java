/*
 * Holds one recommended item as RecommendFragment builds it from the server list: the data id and
 * type come from the entry, and the game name, article id, title and image come from its art_data.
 * dataId and type can only be set, and the art fields stay null when art_data is absent.
 */
package com.quick.gamebox.find.article;

public class ArticleInfo {
    private String dataId;
    private String type;
    private String gameName;
    private String artId;
    private String title;
    private String artImg;

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getArtId() {
        return artId;
    }

    public void setArtId(String artId) {
        this.artId = artId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtImg() {
        return artImg;
    }

    public void setArtImg(String artImg) {
        this.artImg = artImg;
    }
}
