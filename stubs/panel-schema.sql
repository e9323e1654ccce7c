-- Stand-in for the panel's database: the plainest form of the two tables the plugin writes
-- directly (LocalDB.writeMysqlAuth / writeMysqlPerm).
CREATE TABLE IF NOT EXISTS sys_player (
    uid BIGINT PRIMARY KEY AUTO_INCREMENT,
    uuid VARCHAR(32) NOT NULL,
    username VARCHAR(32) NOT NULL,
    status TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sys_player_perm (
    uid BIGINT NOT NULL,
    perm VARCHAR(64) NOT NULL,
    value VARCHAR(255) NOT NULL,
    updated_at DATETIME NOT NULL,
    UNIQUE (uid, perm)
);
