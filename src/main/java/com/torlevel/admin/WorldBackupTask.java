/*
 * run reads backup.dirs and hands the list to performBackup, logging any exception instead of
 * letting it escape the timer. performBackup walks each folder, writing every regular file into a
 * zip named after the local time. It then uploads the zip with the API client and checks the
 * response code before removing the local copy.
 */
package com.torlevel.admin;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * 地图备份：把世界目录打包到 plugins/mcswadmin/backups/ 并上传到网站，上传成功后删除本地压缩包。
 */
public class WorldBackupTask extends BukkitRunnable {

    private final McswAdminPlugin plugin;

    public WorldBackupTask(McswAdminPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        List<String> dirs = plugin.getConfig().getStringList("backup.dirs");
        // getStringList gives an empty list when the key is missing, so a missing or empty setting
        // backs up only the world folder.
        if (dirs.isEmpty()) dirs = List.of("world");
        try {
            performBackup(dirs);
        } catch (Exception e) {
            plugin.getLogger().warning("地图备份失败: " + e.getMessage());
        }
    }

    /**
     * Zips the named folders of the world container; missing ones are skipped with a warning, and
     * when none is left nothing is uploaded. A refused upload keeps the zip.
     */
    public void performBackup(List<String> dirs) throws Exception {
        Path container = plugin.getServer().getWorldContainer().toPath();
        File backupDir = new File(plugin.getDataFolder(), "backups");
        backupDir.mkdirs();
        // The name carries the local time to the second, for example backup-yyyyMMdd-HHmmss.zip
        // filled with digits.
        String fileName = "backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip";
        File zip = new File(backupDir, fileName);

        List<String> zipped = new ArrayList<>();
        // try-with-resources closes the zip stream before the upload, so the file is complete on
        // disk when it is sent and its size is read.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String dir : dirs) {
                Path root = container.resolve(dir);
                if (!Files.isDirectory(root)) {
                    plugin.getLogger().warning("备份目录不存在: " + dir);
                    continue;
                }
                addFolder(zos, container, root);
                zipped.add(dir);
            }
        }
        if (zipped.isEmpty()) {
            // The empty zip is deleted before throwing, and the message lists every folder that
            // was asked for.
            Files.deleteIfExists(zip.toPath());
            throw new IOException("没有可备份的目录: " + String.join(", ", dirs));
        }

        JsonObject resp = plugin.getApiClient().uploadFile("plugin/backup-upload", zip, fileName);
        if (resp == null) {
            // A null response keeps the zip on disk and puts its path in the error message.
            throw new IOException("上传失败，无法连接网站API，备份保留在 " + zip.getPath());
        }
        // A missing code, or any code other than 0, fails and also keeps the zip. msg is included
        // in the message when present.
        if (!resp.has("code") || resp.get("code").getAsInt() != 0) {
            throw new IOException("上传失败: " + (resp.has("msg") ? resp.get("msg").getAsString() : "未知错误"));
        }
        plugin.getLogger().info("地图备份已上传: " + fileName + " (" + zip.length() + " 字节, " + String.join(", ", zipped) + ")");
        // The local copy is removed only here, after a successful upload has been logged together
        // with the zip's size.
        Files.delete(zip.toPath());
    }

    private void addFolder(ZipOutputStream zos, Path container, Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            // Casting the stream's iterator method to Iterable allows a plain for loop, so the
            // IOException from Files.copy can propagate. Inside a forEach lambda it could not be
            // thrown.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the world container and use / as separator, so a
                // file keeps its folder prefix, as in world/region/r.0.0.mca. Only regular files
                // get entries, so empty folders are not stored.
                zos.putNextEntry(new ZipEntry(container.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }
}
