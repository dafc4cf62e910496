/*
 * Holds a clip's rotation with an id; update copies both fields from another instance, and equals
 * compares both.
 */
package com.zensavan.videoandsetting.videos.merge.functions.rotation.model;

public class RotationInfo {

    public int id;
    /**
     * Passed unchanged to the player's setRotate by RotationRender.
     */
    public int rotation;

    public void update(RotationInfo rotationInfo){
        this.id = rotationInfo.id;
        this.rotation = rotationInfo.rotation;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RotationInfo)) {
            return false;
        } else {
            RotationInfo rotationInfo= (RotationInfo)other;
            return this.id == rotationInfo.id && rotation == rotationInfo.rotation;
        }
    }

    @Override
    public String toString() {
        return  ">>RotationInfo: "
                + "\n"
                + " id:" + id
                + "rotation:" +rotation
                + "\n";
    }
}
