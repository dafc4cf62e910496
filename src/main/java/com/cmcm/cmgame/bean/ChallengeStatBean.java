/*
 * Holds the Gson-parsed challenge statistics response: a common response header plus a stats
 * object, which carries one set of totals under all_scene and a list of per-scene entries that
 * have the same six counters plus an id. Gson fills every field from its SerializedName key; the
 * getters and setters only read and write those fields.
 */
package com.cmcm.cmgame.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Top-level response type; a key that is missing from the JSON leaves its field null.
 */
public class ChallengeStatBean {


    /**
     * CommonRes is used without an import, so it is declared in this same package.
     */
    @SerializedName(value = "resp_common")
    private CommonRes resp_common;

    public CommonRes getResp_common() {
        return resp_common;
    }

    /**
     * This is the setter for resp_common. Gson writes the field directly, not
     * through this method.
     */
    public void setResp_common(CommonRes resp_common) {
        this.resp_common = resp_common;
    }

    /**
     * Null when the response has no stats object, so callers must check it before reaching the
     * totals or scenes.
     */
    @SerializedName(value = "stats")
    private StatsBean stats;


    public StatsBean getStats() {
        return stats;
    }

    public void setStats(StatsBean stats) {
        this.stats = stats;
    }

    /**
     * Static nested class, so Gson can build it without an instance of the outer class.
     */
    public static class StatsBean {
        /**
         * all_scene
         */
        @SerializedName(value = "all_scene")
        private AllSceneBean all_scene;
        /**
         * scenes
         */
        @SerializedName(value = "scenes")
        private List<ScenesBean> scenes;

        /**
         * Null when the stats object lacks all_scene.
         */
        public AllSceneBean getAll_scene() {
            return all_scene;
        }

        public void setAll_scene(AllSceneBean all_scene) {
            this.all_scene = all_scene;
        }

        /**
         * Null when scenes is missing; an empty JSON array gives an empty list instead.
         */
        public List<ScenesBean> getScenes() {
            return scenes;
        }

        /**
         * Keeps the given list reference itself, so later changes to that list show through
         * getScenes.
         */
        public void setScenes(List<ScenesBean> scenes) {
            this.scenes = scenes;
        }

        /**
         * Totals under the all_scene key. Each int stays 0 when its key is missing, so a zero
         * cannot be told apart from an absent value.
         */
        public static class AllSceneBean {
            /**
             * total_undone_count
             */
            @SerializedName(value = "total_undone_count")
            private int total_undone_count;
            /**
             * total_unreward_count
             */
            @SerializedName(value = "total_unreward_count")
            private int total_unreward_count;
            /**
             * total_max_count
             */
            @SerializedName(value = "total_max_count")
            private int total_max_count;
            /**
             * total_undone_task_count
             */
            @SerializedName(value = "total_undone_task_count")
            private int total_undone_task_count;
            /**
             * total_unreward_task_count
             */
            @SerializedName(value = "total_unreward_task_count")
            private int total_unreward_task_count;
            /**
             * total_task_count
             */
            @SerializedName(value = "total_task_count")
            private int total_task_count;

            /**
             * For example, {"total_undone_count":3} gives 3 here and 0 from each of the other five
             * getters.
             */
            public int getTotal_undone_count() {
                return total_undone_count;
            }

            /**
             * No range check: a negative value is stored as given.
             */
            public void setTotal_undone_count(int total_undone_count) {
                this.total_undone_count = total_undone_count;
            }

            public int getTotal_unreward_count() {
                return total_unreward_count;
            }

            public void setTotal_unreward_count(int total_unreward_count) {
                this.total_unreward_count = total_unreward_count;
            }

            /**
             * Read straight from the JSON; nothing here ties it to the undone or unreward counts.
             */
            public int getTotal_max_count() {
                return total_max_count;
            }

            public void setTotal_max_count(int total_max_count) {
                this.total_max_count = total_max_count;
            }

            /**
             * A separate key from total_undone_count; Gson fills each one on its own.
             */
            public int getTotal_undone_task_count() {
                return total_undone_task_count;
            }

            public void setTotal_undone_task_count(int total_undone_task_count) {
                this.total_undone_task_count = total_undone_task_count;
            }

            public int getTotal_unreward_task_count() {
                return total_unreward_task_count;
            }

            public void setTotal_unreward_task_count(int total_unreward_task_count) {
                this.total_unreward_task_count = total_unreward_task_count;
            }

            /**
             * Zero when total_task_count is missing from this object.
             */
            public int getTotal_task_count() {
                return total_task_count;
            }

            public void setTotal_task_count(int total_task_count) {
                this.total_task_count = total_task_count;
            }
        }

        /**
         * One entry per scene, with the same six counter keys as AllSceneBean plus an id; the two
         * classes map their keys separately, so changing a key in one leaves the other as it is.
         */
        public static class ScenesBean {
            /**
             * id
             */
            @SerializedName(value = "id")
            private int id;
            /**
             * total_undone_count
             */
            @SerializedName(value = "total_undone_count")
            private int total_undone_count;
            /**
             * total_unreward_count
             */
            @SerializedName(value = "total_unreward_count")
            private int total_unreward_count;
            /**
             * total_max_count
             */
            @SerializedName(value = "total_max_count")
            private int total_max_count;
            /**
             * total_undone_task_count
             */
            @SerializedName(value = "total_undone_task_count")
            private int total_undone_task_count;
            /**
             * total_unreward_task_count
             */
            @SerializedName(value = "total_unreward_task_count")
            private int total_unreward_task_count;
            /**
             * total_task_count
             */
            @SerializedName(value = "total_task_count")
            private int total_task_count;

            /**
             * Zero when id is missing, which looks the same as a scene whose id really is 0.
             */
            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            /**
             * Counts for this scene only, read from this entry's own keys and not from all_scene.
             */
            public int getTotal_undone_count() {
                return total_undone_count;
            }

            public void setTotal_undone_count(int total_undone_count) {
                this.total_undone_count = total_undone_count;
            }

            public int getTotal_unreward_count() {
                return total_unreward_count;
            }

            public void setTotal_unreward_count(int total_unreward_count) {
                this.total_unreward_count = total_unreward_count;
            }

            /**
             * No check against the other counters; values are kept exactly as parsed.
             */
            public int getTotal_max_count() {
                return total_max_count;
            }

            public void setTotal_max_count(int total_max_count) {
                this.total_max_count = total_max_count;
            }

            public int getTotal_undone_task_count() {
                return total_undone_task_count;
            }

            public void setTotal_undone_task_count(int total_undone_task_count) {
                this.total_undone_task_count = total_undone_task_count;
            }

            /**
             * Zero when total_unreward_task_count is missing from this entry.
             */
            public int getTotal_unreward_task_count() {
                return total_unreward_task_count;
            }

            public void setTotal_unreward_task_count(int total_unreward_task_count) {
                this.total_unreward_task_count = total_unreward_task_count;
            }

            public int getTotal_task_count() {
                return total_task_count;
            }

            /**
             * Setters only change this object and send nothing to the server.
             */
            public void setTotal_task_count(int total_task_count) {
                this.total_task_count = total_task_count;
            }
        }
    }
}
