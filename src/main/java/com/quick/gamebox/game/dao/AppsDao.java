/*
 * Declares the Room queries over gamedataconfig that GameDataDaoManager wraps: a bulk upsert,
 * lookups by type, by package list and by name substring, and a single-row delete.
 */
package com.quick.gamebox.game.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.quick.gamebox.game.model.Apps;

import java.util.List;

@Dao
public interface AppsDao {
    /**
     * Rows with an existing primary key are replaced rather than failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<Apps> appsList);

    @Query("SELECT * FROM gamedataconfig WHERE type IN(:dataType)")
    List<Apps> getAppsByType(int dataType);

    @Query("SELECT * FROM gamedataconfig WHERE pkg IN(:pkgs)")
    List<Apps> getAppsByPkgs(String[] pkgs);

    /**
     * Any % or _ inside name also acts as a wildcard.
     */
    @Query("SELECT * FROM gamedataconfig WHERE name LIKE '%' || :name || '%' ")
    List<Apps> getAppsLikeName(String name);

    @Delete
    int delete(Apps apps);
}
