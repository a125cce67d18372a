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

-- 内置表：用户、令牌、消息、配置、流程、支付（与 SchemaSyncer 内置定义的字段相同）
CREATE TABLE IF NOT EXISTS `zen_user` (
  `id` char(24) NOT NULL,
  `app_id` char(24),
  `username` char(20),
  `mobile` char(18),
  `pwd` varchar(300),
  `nick` varchar(100),
  `tag` bigint unsigned,
  `from` char(10),
  `avatar` varchar(200),
  `union_id` varchar(100),
  `open_id` varchar(100),
  `email` varchar(30),
  `fm` varchar(30),
  `create_gmt` bigint unsigned,
  `update_gmt` bigint unsigned,
  `meta` longtext,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `zen_token` (
  `id` varchar(128) NOT NULL,
  `platform` int unsigned,
  `expiretime` bigint unsigned,
  `uid` char(24),
  `create_gmt` bigint unsigned,
  `update_gmt` bigint unsigned,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `zen_message` (
  `id` char(24) NOT NULL,
  `template_id` char(24),
  `title` varchar(200),
  `link` varchar(300),
  `mobile` char(20),
  `content` longtext,
  `to` text,
  `from` char(24),
  `create_gmt` bigint unsigned,
  `update_gmt` bigint unsigned,
  `status` int unsigned DEFAULT 0,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `zen_config` (
  `name` char(20),
  `content` longtext,
  `app` char(20),
  `create_gmt` bigint unsigned,
  `update_gmt` bigint unsigned
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `zen_flow` (
  `id` char(24) NOT NULL,
  `target_id` char(24),
  `flow_id` char(24),
  `creator` char(24),
  `params` text,
  `status` int unsigned,
  `create_gmt` bigint unsigned,
  `update_gmt` bigint unsigned,
  `app` varchar(64),
  `path` varchar(200),
  `enable` int unsigned,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `zen_pay` (
  `id` char(24) NOT NULL,
  `order_id` char(24),
  `channel` char(20),
  `type` int unsigned DEFAULT 0,
  `status` int unsigned DEFAULT 0,
  `scene` char(20),
  `open_id` varchar(100),
  `app_id` char(24),
  `amount` bigint unsigned DEFAULT 0,
  `trade_id` varchar(50),
  `creator` char(24),
  `attach` longtext,
  `result` longtext,
  `create_gmt` bigint unsigned,
  `update_gmt` bigint unsigned,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci;
