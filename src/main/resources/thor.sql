-- 框架表：接口定义、模型、应用、菜单、大屏、流程（MariaDB / MySQL）
CREATE TABLE IF NOT EXISTS `thor_app` (
  `name` varchar(64) NOT NULL,
  `parent` varchar(64),
  PRIMARY KEY (`name`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

-- content: ApiSchema JSON（type为join时为JoinSchema JSON）
CREATE TABLE IF NOT EXISTS `thor_api` (
  `name` varchar(64) NOT NULL,
  `type` varchar(16) NOT NULL,
  `app` varchar(64) NOT NULL,
  `table_name` varchar(64),
  `content` longtext,
  PRIMARY KEY (`app`, `type`, `name`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

-- columns: Column列表JSON；indices: Index列表JSON；update_gmt: 秒
CREATE TABLE IF NOT EXISTS `thor_table` (
  `name` varchar(64) NOT NULL,
  `app` varchar(64) NOT NULL,
  `columns` longtext,
  `indices` longtext,
  `update_gmt` bigint unsigned,
  PRIMARY KEY (`app`, `name`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `thor_menus` (
  `id` char(24) NOT NULL,
  `label` varchar(100),
  `name` varchar(100),
  `link` varchar(300),
  `icon` varchar(100),
  `parent_id` char(24),
  `order` int,
  `type` int,
  `role` int,
  `status` int,
  `app` varchar(64),
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `thor_datav` (
  `id` char(24) NOT NULL,
  `config` longtext,
  `data` longtext,
  `output` longtext,
  `app` varchar(64),
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `thor_flow` (
  `id` char(24) NOT NULL,
  `title` varchar(100),
  `path` varchar(200),
  `hook` varchar(200),
  `params` text,
  `app` varchar(64),
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;
