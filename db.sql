-- Elvitia database (exdb).
-- Imported with `mariadb -u root -proot < db.sql`; importing again keeps the application data
-- and rebuilds the reference tables. The program also reads the rows of the INSERT statements
-- below at start-up (SQLFileParser): keep one row per line, backticked names, ", " between values.

SET NAMES utf8mb4;
CREATE DATABASE IF NOT EXISTS `exdb` DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
USE `exdb`;

-- ---------------------------------------------------------------------
-- Application data (kept on re-import). Column order matters: the backup
-- job writes SELECT * and restores with a positional VALUES list, and
-- AccountingCr reads proloss by position.
-- ---------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `userinformations` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `username` VARCHAR(255) NOT NULL DEFAULT '',
  `business_name` VARCHAR(255) NOT NULL DEFAULT '',
  `slogan` VARCHAR(255) NOT NULL DEFAULT '',
  `country` VARCHAR(255) NOT NULL DEFAULT '',
  `province` VARCHAR(255) NOT NULL DEFAULT '',
  `city` VARCHAR(255) NOT NULL DEFAULT '',
  `Streetnumber` VARCHAR(255) NOT NULL DEFAULT '',
  `phone_number` VARCHAR(50) NOT NULL DEFAULT '',
  `lat` DOUBLE NOT NULL DEFAULT 0,
  `lon` DOUBLE NOT NULL DEFAULT 0,
  `bpanel_active` TINYINT NOT NULL DEFAULT 0,
  `fintracUsername` VARCHAR(255) NOT NULL DEFAULT '',
  `fintracPassword` VARCHAR(255) NOT NULL DEFAULT '',
  `reporting_entity` VARCHAR(50) NOT NULL DEFAULT '',
  `submit_entity` VARCHAR(50) NOT NULL DEFAULT '',
  `location_id` VARCHAR(50) NOT NULL DEFAULT '',
  `contact_id` VARCHAR(50) NOT NULL DEFAULT '',
  `db_version` INT NOT NULL DEFAULT 10,
  `api_client_id` VARCHAR(255) NOT NULL DEFAULT '',
  `api_client_secret` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- role_id: 1 manager, 2 officer, 3 counter (Intro inserts the manager without role_id)
CREATE TABLE IF NOT EXISTS `users` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `role_id` INT NOT NULL DEFAULT 1,
  `officer_id` INT NOT NULL DEFAULT 0,
  `name` VARCHAR(255) NOT NULL DEFAULT '',
  `username` VARCHAR(100) NOT NULL,
  `password` VARCHAR(255) NOT NULL DEFAULT '',
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `updated_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uq_users_username` (`username`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_logs` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `user_id` INT NOT NULL DEFAULT 0,
  `officer_id` INT NOT NULL DEFAULT 0,
  `type` VARCHAR(5) NOT NULL DEFAULT '',
  `item_id` VARCHAR(50) NOT NULL DEFAULT '',
  `info` TEXT NULL,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `ix_user_logs_created` (`created_at`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- form-fed columns are text: the code writes '' for empty answers
CREATE TABLE IF NOT EXISTS `persons` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `user_id` INT NOT NULL DEFAULT 0,
  `surname` VARCHAR(255) NOT NULL DEFAULT '',
  `given_name` VARCHAR(255) NOT NULL DEFAULT '',
  `other_initial` VARCHAR(255) NOT NULL DEFAULT '',
  `alias` VARCHAR(255) NOT NULL DEFAULT '',
  `room_number` VARCHAR(255) NOT NULL DEFAULT '',
  `building_number` VARCHAR(255) NOT NULL DEFAULT '',
  `street_address` VARCHAR(255) NOT NULL DEFAULT '',
  `city` VARCHAR(255) NOT NULL DEFAULT '',
  `district` VARCHAR(255) NOT NULL DEFAULT '',
  `country` VARCHAR(255) NOT NULL DEFAULT '',
  `province_state` VARCHAR(255) NOT NULL DEFAULT '',
  `sub_province` VARCHAR(255) NOT NULL DEFAULT '',
  `postal_code` VARCHAR(50) NOT NULL DEFAULT '',
  `phone_number` VARCHAR(50) NOT NULL DEFAULT '',
  `extension` VARCHAR(20) NOT NULL DEFAULT '',
  `date_birth` VARCHAR(20) NOT NULL DEFAULT '',
  `country_res` VARCHAR(255) NOT NULL DEFAULT '',
  `occupation` VARCHAR(255) NOT NULL DEFAULT '',
  `identifier` VARCHAR(255) NOT NULL DEFAULT '',
  `IDnumber` VARCHAR(255) NOT NULL DEFAULT '',
  `expiry_date` VARCHAR(20) NOT NULL DEFAULT '',
  `jur_country` VARCHAR(255) NOT NULL DEFAULT '',
  `jur_province` VARCHAR(255) NOT NULL DEFAULT '',
  `employer_name` VARCHAR(255) NOT NULL DEFAULT '',
  `bank_name` VARCHAR(255) NOT NULL DEFAULT '',
  `account_number` VARCHAR(255) NOT NULL DEFAULT '',
  `note` TEXT NULL,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `updated_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `next_check` DATETIME NULL DEFAULT NULL,
  `check` INT NOT NULL DEFAULT 0,
  `amount_input` DECIMAL(20,2) NOT NULL DEFAULT 0,
  `amount_output` DECIMAL(20,2) NOT NULL DEFAULT 0,
  `count_input` INT NOT NULL DEFAULT 0,
  `count_output` INT NOT NULL DEFAULT 0,
  `business_relationship` TINYINT NOT NULL DEFAULT 0,
  `c_risk_country` TINYINT NOT NULL DEFAULT 0,
  `risk_occupation` TINYINT NOT NULL DEFAULT 0,
  `risk_currency` TINYINT NOT NULL DEFAULT 0,
  `b_risk_country` TINYINT NOT NULL DEFAULT 0,
  `risk_amount` TINYINT NOT NULL DEFAULT 0,
  `risk_number` INT NOT NULL DEFAULT 0,
  `sanc_check` DATETIME NULL DEFAULT NULL,
  `pep_check` DATETIME NULL DEFAULT NULL,
  `def_sen` TINYINT NOT NULL DEFAULT 0,
  `def_rec` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_persons_name` (`surname`, `given_name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `entities` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `user_id` INT NOT NULL DEFAULT 0,
  `entity_name` VARCHAR(255) NOT NULL DEFAULT '',
  `room_number` VARCHAR(255) NOT NULL DEFAULT '',
  `building_number` VARCHAR(255) NOT NULL DEFAULT '',
  `street_address` VARCHAR(255) NOT NULL DEFAULT '',
  `city` VARCHAR(255) NOT NULL DEFAULT '',
  `district` VARCHAR(255) NOT NULL DEFAULT '',
  `country` VARCHAR(255) NOT NULL DEFAULT '',
  `province_state` VARCHAR(255) NOT NULL DEFAULT '',
  `sub_province` VARCHAR(255) NOT NULL DEFAULT '',
  `postal_code` VARCHAR(50) NOT NULL DEFAULT '',
  `phone_number` VARCHAR(50) NOT NULL DEFAULT '',
  `extension` VARCHAR(20) NOT NULL DEFAULT '',
  `nature` TEXT NULL,
  `is_register_inc` VARCHAR(50) NOT NULL DEFAULT '',
  `reg_inc_type` VARCHAR(255) NOT NULL DEFAULT '',
  `reg_number` VARCHAR(255) NOT NULL DEFAULT '',
  `reg_country` VARCHAR(255) NOT NULL DEFAULT '',
  `reg_state` VARCHAR(255) NOT NULL DEFAULT '',
  `identifier` VARCHAR(255) NOT NULL DEFAULT '',
  `IDnumber` VARCHAR(255) NOT NULL DEFAULT '',
  `jur_country` VARCHAR(255) NOT NULL DEFAULT '',
  `jur_province` VARCHAR(255) NOT NULL DEFAULT '',
  `struct` VARCHAR(255) NOT NULL DEFAULT '',
  `surname` VARCHAR(255) NOT NULL DEFAULT '',
  `given_name` VARCHAR(255) NOT NULL DEFAULT '',
  `other_initial` VARCHAR(255) NOT NULL DEFAULT '',
  `bank_name` VARCHAR(255) NOT NULL DEFAULT '',
  `account_number` VARCHAR(255) NOT NULL DEFAULT '',
  `note` TEXT NULL,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `updated_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `next_check` DATETIME NULL DEFAULT NULL,
  `check` INT NOT NULL DEFAULT 0,
  `amount_input` DECIMAL(20,2) NOT NULL DEFAULT 0,
  `amount_output` DECIMAL(20,2) NOT NULL DEFAULT 0,
  `count_input` INT NOT NULL DEFAULT 0,
  `count_output` INT NOT NULL DEFAULT 0,
  `business_relationship` TINYINT NOT NULL DEFAULT 0,
  `c_risk_country` TINYINT NOT NULL DEFAULT 0,
  `risk_currency` TINYINT NOT NULL DEFAULT 0,
  `b_risk_country` TINYINT NOT NULL DEFAULT 0,
  `risk_amount` TINYINT NOT NULL DEFAULT 0,
  `risk_number` INT NOT NULL DEFAULT 0,
  `sanc_check` DATETIME NULL DEFAULT NULL,
  `def_sen` TINYINT NOT NULL DEFAULT 0,
  `def_rec` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_entities_name` (`entity_name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- snapshot of a person (role_id 1) or entity (role_id 2) before an edit
CREATE TABLE IF NOT EXISTS `history` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `role_id` TINYINT NOT NULL DEFAULT 1,
  `item_id` INT NOT NULL DEFAULT 0,
  `changer_id` INT NOT NULL DEFAULT 0,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `entity_name` VARCHAR(255) NOT NULL DEFAULT '',
  `surname` VARCHAR(255) NOT NULL DEFAULT '',
  `given_name` VARCHAR(255) NOT NULL DEFAULT '',
  `other_initial` VARCHAR(255) NOT NULL DEFAULT '',
  `alias` VARCHAR(255) NOT NULL DEFAULT '',
  `room_number` VARCHAR(255) NOT NULL DEFAULT '',
  `building_number` VARCHAR(255) NOT NULL DEFAULT '',
  `street_address` VARCHAR(255) NOT NULL DEFAULT '',
  `city` VARCHAR(255) NOT NULL DEFAULT '',
  `district` VARCHAR(255) NOT NULL DEFAULT '',
  `country` VARCHAR(255) NOT NULL DEFAULT '',
  `province_state` VARCHAR(255) NOT NULL DEFAULT '',
  `sub_province` VARCHAR(255) NOT NULL DEFAULT '',
  `postal_code` VARCHAR(50) NOT NULL DEFAULT '',
  `phone_number` VARCHAR(50) NOT NULL DEFAULT '',
  `extension` VARCHAR(20) NOT NULL DEFAULT '',
  `date_birth` VARCHAR(20) NOT NULL DEFAULT '',
  `country_res` VARCHAR(255) NOT NULL DEFAULT '',
  `occupation` VARCHAR(255) NOT NULL DEFAULT '',
  `identifier` VARCHAR(255) NOT NULL DEFAULT '',
  `IDnumber` VARCHAR(255) NOT NULL DEFAULT '',
  `expiry_date` VARCHAR(20) NOT NULL DEFAULT '',
  `jur_country` VARCHAR(255) NOT NULL DEFAULT '',
  `jur_province` VARCHAR(255) NOT NULL DEFAULT '',
  `employer_name` VARCHAR(255) NOT NULL DEFAULT '',
  `nature` TEXT NULL,
  `is_register_inc` VARCHAR(50) NOT NULL DEFAULT '',
  `reg_inc_type` VARCHAR(255) NOT NULL DEFAULT '',
  `reg_number` VARCHAR(255) NOT NULL DEFAULT '',
  `reg_country` VARCHAR(255) NOT NULL DEFAULT '',
  `reg_state` VARCHAR(255) NOT NULL DEFAULT '',
  `bank_name` VARCHAR(255) NOT NULL DEFAULT '',
  `account_number` VARCHAR(255) NOT NULL DEFAULT '',
  `note` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `ix_history_item` (`role_id`, `item_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- risk_number: trust score 0..100; user_type 1 person, 2 entity
CREATE TABLE IF NOT EXISTS `risks` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `user_id` INT NOT NULL DEFAULT 0,
  `client_id` INT NOT NULL DEFAULT 0,
  `risk_number` DOUBLE NOT NULL DEFAULT 50,
  `user_type` TINYINT NOT NULL DEFAULT 1,
  PRIMARY KEY (`id`),
  KEY `ix_risks_client` (`client_id`, `user_type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- form_id: position of the question in risks_forms (1..20)
CREATE TABLE IF NOT EXISTS `risk_answers` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `risk_id` INT NOT NULL,
  `form_id` INT NOT NULL,
  `answer` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_risk_answers` (`risk_id`, `form_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- formtype_id: 1 EFTI, 2 EFTO, 3 LCTR, 4 STR; amount and CAD are text (the code writes '')
CREATE TABLE IF NOT EXISTS `reports` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `formtype_id` TINYINT NOT NULL DEFAULT 0,
  `Version` TINYINT NOT NULL DEFAULT 2,
  `user_id` INT NOT NULL DEFAULT 0,
  `refrence` VARCHAR(100) NOT NULL DEFAULT '',
  `internal` VARCHAR(255) NOT NULL DEFAULT '',
  `client_id` VARCHAR(1000) NOT NULL DEFAULT '',
  `benef_id` VARCHAR(1000) NOT NULL DEFAULT '',
  `behalf_id` VARCHAR(1000) NOT NULL DEFAULT '',
  `sa_currency` VARCHAR(100) NOT NULL DEFAULT '',
  `ca_currency` VARCHAR(100) NOT NULL DEFAULT '',
  `amount` VARCHAR(32) NOT NULL DEFAULT '',
  `CAD` VARCHAR(32) NOT NULL DEFAULT '',
  `status` VARCHAR(20) NOT NULL DEFAULT 'Not checked',
  `SuccessCode` VARCHAR(255) NULL DEFAULT NULL,
  `Errors` MEDIUMTEXT NULL,
  `concatenated` TINYINT NOT NULL DEFAULT -1,
  `concat_id` VARCHAR(1000) NOT NULL DEFAULT '',
  `linked` INT NOT NULL DEFAULT 0,
  `time_transaction` TIME NULL DEFAULT NULL,
  `date_transaction` DATE NULL DEFAULT NULL,
  `date_time_transaction` DATETIME NULL DEFAULT NULL,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `updated_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `ix_reports_created` (`created_at`),
  KEY `ix_reports_date` (`date_transaction`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- form_part: formparts.id
CREATE TABLE IF NOT EXISTS `report_pages` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `report_id` INT NOT NULL,
  `form_part` INT NOT NULL,
  `orders` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_report_pages_report` (`report_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- form_id: forms.id (no report_id column: two queries join it with report_pages unqualified)
CREATE TABLE IF NOT EXISTS `answers` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `page_id` INT NOT NULL,
  `form_id` INT NOT NULL,
  `answer` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `ix_answers_page` (`page_id`, `form_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- rpform_id: forms.id of the subject question; form_part: subj_forms.formpart_id (odd person, even entity)
CREATE TABLE IF NOT EXISTS `subjs` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `page_id` INT NOT NULL,
  `rpform_id` INT NOT NULL DEFAULT 0,
  `item_id` INT NOT NULL DEFAULT 0,
  `name` VARCHAR(500) NOT NULL DEFAULT '',
  `form_part` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_subjs_page` (`page_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `subj_answers` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `subj_id` INT NOT NULL,
  `form_id` INT NOT NULL,
  `answer` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `ix_subj_answers` (`subj_id`, `form_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- person contacts of a subject: form_id is the parent subj_forms.id, form_part the pc_forms part
CREATE TABLE IF NOT EXISTS `pc` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `subj_id` INT NOT NULL,
  `form_id` INT NOT NULL DEFAULT 0,
  `name` VARCHAR(500) NOT NULL DEFAULT '',
  `form_part` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_pc_subj` (`subj_id`, `form_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `pc_answers` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `pc_id` INT NOT NULL,
  `form_id` INT NOT NULL,
  `answer` TEXT NULL,
  PRIMARY KEY (`id`),
  KEY `ix_pc_answers` (`pc_id`, `form_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type: 1 profit, 2 fee, 3..10 expense; report_id 0 for manual entries
CREATE TABLE IF NOT EXISTS `proloss` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `title` VARCHAR(255) NOT NULL DEFAULT '',
  `type` TINYINT NOT NULL DEFAULT 1,
  `cad` DECIMAL(20,2) NOT NULL DEFAULT 0,
  `report_id` INT NOT NULL DEFAULT 0,
  `created` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `amount` DECIMAL(20,2) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_proloss_created` (`created`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- dir: 1 in, 2 out
CREATE TABLE IF NOT EXISTS `curr_history` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `report_id` INT NOT NULL DEFAULT 0,
  `currency` VARCHAR(10) NOT NULL DEFAULT '',
  `amount` DECIMAL(20,2) NOT NULL DEFAULT 0,
  `dir` TINYINT NOT NULL DEFAULT 1,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `converse` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `curr1` VARCHAR(20) NOT NULL DEFAULT '',
  `curr2` VARCHAR(20) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `messages` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `from_id` INT NOT NULL,
  `to_id` INT NOT NULL,
  `body` TEXT NULL,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `ix_messages_pair` (`from_id`, `to_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `backups` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `path` VARCHAR(1000) NOT NULL DEFAULT '',
  `have_db` TINYINT NOT NULL DEFAULT 0,
  `have_file` TINYINT NOT NULL DEFAULT 0,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `socials` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `platform` VARCHAR(100) NOT NULL DEFAULT '',
  `url` VARCHAR(1000) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- sanction: 1 sanction list, 0 PEP; result holds the provider hit as JSON
CREATE TABLE IF NOT EXISTS `sanctions` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL DEFAULT '',
  `gname` VARCHAR(255) NOT NULL DEFAULT '',
  `date_birth` VARCHAR(20) NOT NULL DEFAULT '',
  `j_name` VARCHAR(500) NOT NULL DEFAULT '',
  `j_altname` TEXT NULL,
  `country` VARCHAR(255) NOT NULL DEFAULT '',
  `is_entity` TINYINT NOT NULL DEFAULT 0,
  `sanction` TINYINT NOT NULL DEFAULT 1,
  `j_score` DOUBLE NOT NULL DEFAULT 0,
  `result` MEDIUMTEXT NULL,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `updated_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `ix_sanctions_name` (`name`, `gname`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- server: 0 question, 1 answer
CREATE TABLE IF NOT EXISTS `ai_history` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `server` TINYINT NOT NULL DEFAULT 0,
  `body` MEDIUMTEXT NULL,
  `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DBUpdater treats db_version 10 as current
INSERT IGNORE INTO `userinformations` (`id`, `db_version`) VALUES (1, 10);

-- ---------------------------------------------------------------------
-- Form definitions (rebuilt on every import)
-- type: 1 text, 2 autocomplete, 3 choice list or autocomplete (options = lookup table),
-- 4 text area, 6 check boxes (project_type), 8/9 person contacts (name / name and address),
-- 10..17 subject picker: 10 name, 11 details, 12 name or details, 13 person with employer or
-- entity with owners, 14 name and address, 16 name or name and address, 17 details or basic details.
-- forms.formtype_id: 1 EFT (EFTI and EFTO), 3 LCTR, 4 STR; Fintrac 0 = kept in the program only.
-- ---------------------------------------------------------------------

DROP TABLE IF EXISTS `forms`;
CREATE TABLE `forms` (
  `id` INT NOT NULL,
  `formtype_id` TINYINT NOT NULL,
  `formpart_id` INT NOT NULL,
  `Version` TINYINT NOT NULL DEFAULT 2,
  `question` VARCHAR(500) NOT NULL DEFAULT '',
  `hint` VARCHAR(100) NULL DEFAULT NULL,
  `options` VARCHAR(50) NULL DEFAULT NULL,
  `label` VARCHAR(200) NULL DEFAULT NULL,
  `Mandatory` TINYINT NOT NULL DEFAULT 0,
  `type` TINYINT NOT NULL DEFAULT 1,
  `Fintrac` TINYINT NOT NULL DEFAULT 1,
  `collapse` INT NOT NULL DEFAULT 0,
  `max_char` INT NOT NULL DEFAULT 0,
  `order` INT NOT NULL DEFAULT 0,
  `wait` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_forms_part` (`formtype_id`, `formpart_id`, `Version`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS `subj_forms`;
CREATE TABLE `subj_forms` (
  `id` INT NOT NULL,
  `formpart_id` INT NOT NULL,
  `question` VARCHAR(500) NOT NULL DEFAULT '',
  `hint` VARCHAR(100) NULL DEFAULT NULL,
  `options` VARCHAR(50) NULL DEFAULT NULL,
  `label` VARCHAR(200) NULL DEFAULT NULL,
  `Mandatory` TINYINT NOT NULL DEFAULT 0,
  `type` TINYINT NOT NULL DEFAULT 1,
  `fintrac` TINYINT NOT NULL DEFAULT 1,
  `max_char` INT NOT NULL DEFAULT 0,
  `order` INT NOT NULL DEFAULT 0,
  `wait` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_subj_forms_part` (`formpart_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS `pc_forms`;
CREATE TABLE `pc_forms` (
  `id` INT NOT NULL,
  `formpart_id` INT NOT NULL,
  `question` VARCHAR(500) NOT NULL DEFAULT '',
  `hint` VARCHAR(100) NULL DEFAULT NULL,
  `options` VARCHAR(50) NULL DEFAULT NULL,
  `type` TINYINT NOT NULL DEFAULT 1,
  `max_char` INT NOT NULL DEFAULT 0,
  `order` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS `risks_forms`;
CREATE TABLE `risks_forms` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `question` VARCHAR(500) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS `formparts`;
CREATE TABLE `formparts` (
  `id` INT NOT NULL,
  `name` VARCHAR(255) NOT NULL DEFAULT '',
  `name_fr` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT INTO `formparts` (`id`, `name`, `name_fr`) VALUES
(1, 'Report information', 'Renseignements sur la déclaration'),
(2, 'Transaction details', 'Détails de l\'opération'),
(4, 'Sender', 'Expéditeur'),
(6, 'Receiver', 'Destinataire'),
(7, 'Beneficiary', 'Bénéficiaire'),
(11, 'Conductor', 'Personne qui effectue l\'opération'),
(13, 'Details of suspicion', 'Détails du soupçon'),
(18, 'Starting action', 'Action de départ'),
(19, 'On behalf of', 'Au nom de'),
(20, 'Source of cash', 'Source des espèces'),
(21, 'Conductor (deposit to a business account)', 'Personne qui effectue l\'opération (dépôt dans un compte d\'entreprise)'),
(22, 'Completing action', 'Action de conclusion'),
(23, 'Involvement', 'Autre personne ou entité concernée'),
(24, 'Other account holder', 'Autre titulaire du compte'),
(25, 'Initiator', 'Initiateur'),
(26, 'Source of funds', 'Source des fonds'),
(27, 'Requester', 'Demandeur'),
(28, 'Involvement (completing action)', 'Autre personne ou entité concernée (action de conclusion)');

-- LCTR
INSERT INTO `forms` (`id`, `formtype_id`, `formpart_id`, `Version`, `question`, `hint`, `options`, `label`, `Mandatory`, `type`, `Fintrac`, `collapse`, `max_char`, `order`) VALUES
(484, 3, 1, 2, 'Reporting entity report reference number:', 'It Will Fill Automatically', NULL, 'Report information', 0, 1, 1, 0, 20, 1),
(485, 3, 1, 2, '24-hour rule aggregation type:', NULL, 'aggregations', '24-hour rule', 0, 3, 1, 0, 0, 2),
(486, 3, 1, 2, 'Time zone of the 24-hour period:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 3),
(487, 3, 1, 2, 'Start date and time of the 24-hour period:', 'YYYY-MM-DDTHH:mm:ssZ', NULL, NULL, 0, 1, 1, 0, 19, 4),
(488, 3, 1, 2, 'End date and time of the 24-hour period:', 'YYYY-MM-DDTHH:mm:ssZ', NULL, NULL, 0, 1, 1, 0, 19, 5),
(489, 3, 1, 2, 'Ministerial directive:', NULL, 'directives', NULL, 0, 3, 1, 0, 0, 6),
(497, 3, 1, 2, 'Activity sector:', NULL, 'activities', NULL, 1, 3, 1, 0, 0, 7),
(633, 3, 2, 2, 'Internal reference:', NULL, NULL, 'Transaction', 0, 1, 0, 0, 100, 1),
(506, 3, 2, 2, 'Reporting entity transaction reference number:', 'Aa90', NULL, NULL, 0, 1, 1, 0, 100, 2),
(508, 3, 2, 2, 'Date and time of transaction:', 'YYYY-MM-DDTHH:mm:ssZ', NULL, NULL, 1, 1, 1, 0, 19, 3),
(509, 3, 2, 2, 'Time zone of the transaction:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 4),
(510, 3, 2, 2, 'Date of posting:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 5),
(656, 3, 2, 2, 'Time of posting:', 'HH:mm:ss', NULL, NULL, 0, 1, 1, 0, 8, 6),
(511, 3, 2, 2, 'Time zone of posting:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 7),
(512, 3, 2, 2, 'Method of transaction:', NULL, 'transactionmethods', NULL, 1, 3, 1, 0, 100, 8),
(513, 3, 2, 2, 'Purpose of transaction:', NULL, NULL, NULL, 0, 4, 1, 0, 200, 9),
(507, 3, 2, 2, 'Is this a single transaction of $10,000 or more?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 10),
(521, 3, 18, 2, 'Amount of cash:', 'X,XXX.XX', NULL, 'Starting action', 1, 1, 1, 0, 20, 1),
(522, 3, 18, 2, 'Currency:', NULL, 'currencies', NULL, 1, 3, 1, 0, 100, 2),
(900, 3, 18, 2, 'Exchange rate to CAD:', 'X.XXXXXXX', NULL, NULL, 0, 1, 0, 0, 20, 3),
(904, 3, 18, 2, 'Value in Canadian dollars:', 'X,XXX.XX', NULL, NULL, 0, 1, 0, 0, 20, 4),
(523, 3, 18, 2, 'How was the cash obtained?', NULL, NULL, NULL, 0, 4, 1, 0, 200, 5),
(524, 3, 18, 2, 'Is the source of the cash known?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 6),
(525, 3, 18, 2, 'Was the cash deposited into a business account (night deposit or quick drop)?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 7),
(611, 3, 20, 2, 'Source of cash:', NULL, NULL, 'Source of cash', 0, 10, 1, 0, 0, 1),
(532, 3, 20, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(533, 3, 20, 2, 'Policy number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(534, 3, 20, 2, 'Identifying number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(609, 3, 11, 2, 'Conductor:', NULL, NULL, 'Conductor', 1, 11, 1, 0, 0, 1),
(526, 3, 11, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(528, 3, 11, 2, 'Was the transaction conducted on behalf of another person or entity?', NULL, 'indicators', NULL, 0, 3, 1, 0, 0, 3),
(527, 3, 11, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(612, 3, 21, 2, 'Conductor:', NULL, NULL, 'Conductor', 1, 10, 1, 0, 0, 1),
(535, 3, 21, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(537, 3, 21, 2, 'Was the transaction conducted on behalf of another person or entity?', NULL, 'indicators', NULL, 0, 3, 1, 0, 0, 3),
(536, 3, 21, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(610, 3, 19, 2, 'On behalf of:', NULL, NULL, 'On behalf of', 0, 11, 1, 0, 0, 1),
(529, 3, 19, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(530, 3, 19, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(531, 3, 19, 2, 'Relationship of the conductor to this person or entity:', NULL, 'relationships', NULL, 0, 3, 1, 0, 100, 4),
(538, 3, 22, 2, 'Disposition:', NULL, 'dispositions2', 'Completing action', 1, 3, 1, 0, 100, 1),
(539, 3, 22, 2, 'Amount:', 'X,XXX.XX', NULL, NULL, 0, 1, 1, 0, 20, 2),
(555, 3, 22, 2, 'Virtual currency type:', NULL, 'virtualcurrencies', NULL, 0, 3, 1, 0, 100, 3),
(540, 3, 22, 2, 'Currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 4),
(542, 3, 22, 2, 'Exchange rate:', 'X.XXXXXXX', NULL, NULL, 0, 1, 1, 0, 20, 5),
(541, 3, 22, 2, 'Value in Canadian dollars:', 'X,XXX.XX', NULL, NULL, 0, 1, 1, 0, 20, 6),
(543, 3, 22, 2, 'Reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 7),
(544, 3, 22, 2, 'Other number related to the reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 8),
(545, 3, 22, 2, 'Financial institution number:', NULL, NULL, 'Account', 0, 1, 1, 0, 100, 9),
(546, 3, 22, 2, 'Branch number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 10),
(547, 3, 22, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 11),
(548, 3, 22, 2, 'Date the account was opened:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 12),
(549, 3, 22, 2, 'Account type:', NULL, 'accounttypes', NULL, 0, 3, 1, 0, 100, 13),
(550, 3, 22, 2, 'Account currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 14),
(864, 3, 22, 2, 'Account holder:', NULL, NULL, NULL, 0, 10, 1, 0, 0, 15),
(551, 3, 22, 2, 'Was another person or entity involved in the completing action?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 16),
(896, 3, 22, 2, 'Fee charged:', 'X,XXX.XX', NULL, NULL, 0, 1, 0, 0, 20, 17),
(617, 3, 23, 2, 'Person or entity involved:', NULL, NULL, 'Involvement', 0, 10, 1, 0, 0, 1),
(552, 3, 23, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(553, 3, 23, 2, 'Policy number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(554, 3, 23, 2, 'Identifying number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(608, 3, 7, 2, 'Beneficiary:', NULL, NULL, 'Beneficiary', 0, 12, 1, 0, 0, 1),
(613, 3, 7, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(614, 3, 7, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(615, 3, 7, 2, 'Relationship of the conductor to the beneficiary:', NULL, 'relationships', NULL, 0, 3, 1, 0, 100, 4);

-- EFTI and EFTO
INSERT INTO `forms` (`id`, `formtype_id`, `formpart_id`, `Version`, `question`, `hint`, `options`, `label`, `Mandatory`, `type`, `Fintrac`, `collapse`, `max_char`, `order`) VALUES
(755, 1, 1, 2, 'Reporting entity report reference number:', 'It Will Fill Automatically', NULL, 'Report information', 0, 1, 1, 0, 20, 1),
(756, 1, 1, 2, 'Activity sector:', NULL, 'activities', NULL, 1, 3, 1, 0, 0, 2),
(749, 1, 1, 2, '24-hour rule aggregation type:', NULL, 'aggregations', '24-hour rule', 0, 3, 1, 0, 0, 3),
(752, 1, 1, 2, 'Time zone of the 24-hour period:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 4),
(750, 1, 1, 2, 'Start date and time of the 24-hour period:', 'YYYY-MM-DDTHH:mm:ssZ', NULL, NULL, 0, 1, 1, 0, 19, 5),
(751, 1, 1, 2, 'End date and time of the 24-hour period:', 'YYYY-MM-DDTHH:mm:ssZ', NULL, NULL, 0, 1, 1, 0, 19, 6),
(754, 1, 1, 2, 'Submitting reporting entity number:', 'It Will Fill Automatically', NULL, NULL, 0, 1, 0, 0, 100, 7),
(753, 1, 1, 2, 'Ministerial directive:', NULL, 'directives', NULL, 0, 3, 1, 0, 0, 8),
(764, 1, 2, 2, 'Internal reference:', NULL, NULL, 'Transaction', 0, 1, 0, 0, 100, 1),
(772, 1, 2, 2, 'Reporting entity transaction reference number:', 'Aa90', NULL, NULL, 0, 1, 1, 0, 100, 2),
(748, 1, 2, 2, 'EFT direction:', NULL, 'eft_direction', NULL, 0, 3, 1, 0, 0, 3),
(765, 1, 2, 2, 'EFT type:', NULL, 'swift', NULL, 1, 3, 1, 0, 0, 4),
(766, 1, 2, 2, 'Date and time of transaction:', 'YYYY-MM-DDTHH:mm:ssZ', NULL, NULL, 1, 1, 1, 0, 19, 5),
(767, 1, 2, 2, 'Time zone of the transaction:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 6),
(771, 1, 2, 2, 'Is this a single transaction of $10,000 or more?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 7),
(773, 1, 2, 2, 'Does a regulatory exception apply?', NULL, 'indicators', NULL, 0, 3, 1, 0, 0, 8),
(779, 1, 2, 2, 'Incoming EFT: are the initiator and the receiver the same person or entity?', NULL, 'indicators', NULL, 0, 3, 1, 0, 0, 9),
(780, 1, 2, 2, 'Incoming EFT: were the funds received within your institution?', NULL, 'indicators', NULL, 0, 3, 1, 0, 0, 10),
(774, 1, 2, 2, 'Outgoing EFT: are the initiator and the receiver the same person or entity?', NULL, 'indicators', NULL, 0, 3, 1, 0, 0, 11),
(775, 1, 2, 2, 'Outgoing EFT: were the funds initiated within your institution?', NULL, 'indicators', NULL, 0, 3, 1, 0, 0, 12),
(776, 1, 2, 2, 'Requester client status:', NULL, 'resident', NULL, 0, 3, 1, 0, 0, 13),
(777, 1, 2, 2, 'Beneficiary client status:', NULL, 'resident', NULL, 0, 3, 1, 0, 0, 14),
(778, 1, 2, 2, 'Funds sent:', NULL, 'eft_origin', NULL, 0, 3, 1, 0, 0, 15),
(872, 1, 2, 2, 'Were there other parties sending the EFT?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 16),
(873, 1, 2, 2, 'Were there other parties effecting the EFT?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 17),
(865, 1, 2, 2, 'Additional payment information tag:', NULL, 'tags', 'Additional payment information', 0, 3, 1, 0, 0, 18),
(866, 1, 2, 2, 'Raw value of the tag:', NULL, NULL, NULL, 0, 1, 1, 0, 200, 19),
(790, 1, 25, 2, 'Initiator:', NULL, NULL, 'Initiator', 0, 16, 1, 0, 0, 1),
(882, 1, 25, 2, 'Reporting entity location number (incoming EFT):', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(787, 1, 25, 2, 'BIC or BEI code:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(788, 1, 25, 2, 'EFT activity identification number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(815, 1, 4, 2, 'Sender:', NULL, NULL, 'Sender', 0, 14, 1, 0, 0, 1),
(811, 1, 4, 2, 'BIC or BEI code:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(812, 1, 4, 2, 'EFT activity identification number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(813, 1, 4, 2, 'Relationship with the initiator:', NULL, 'relationships_eftr', NULL, 0, 3, 1, 0, 100, 4),
(814, 1, 4, 2, 'Relationship with the receiver:', NULL, 'relationships_eftr', NULL, 0, 3, 1, 0, 100, 5),
(820, 1, 23, 2, 'Person or entity involved:', NULL, NULL, 'Involvement', 0, 14, 1, 0, 0, 1),
(816, 1, 23, 2, 'BIC or BEI code:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(817, 1, 23, 2, 'EFT activity identification number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(818, 1, 23, 2, 'Relationship with the initiator:', NULL, 'relationships_eftr', NULL, 0, 3, 1, 0, 100, 4),
(819, 1, 23, 2, 'Relationship with the receiver:', NULL, 'relationships_eftr', NULL, 0, 3, 1, 0, 100, 5),
(768, 1, 18, 2, 'Amount:', 'X,XXX.XX', NULL, 'Starting action', 1, 1, 1, 0, 20, 1),
(769, 1, 18, 2, 'Currency:', NULL, 'currencies', NULL, 1, 3, 1, 0, 100, 2),
(770, 1, 18, 2, 'Exchange rate:', 'X.XXXXXXX', NULL, NULL, 0, 1, 1, 0, 20, 3),
(902, 1, 18, 2, 'Value in Canadian dollars:', 'X,XXX.XX', NULL, NULL, 0, 1, 0, 0, 20, 4),
(782, 1, 18, 2, 'How were the funds obtained?', NULL, NULL, NULL, 0, 4, 1, 0, 200, 5),
(781, 1, 18, 2, 'Is the source of the funds known?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 6),
(786, 1, 26, 2, 'Source of funds:', NULL, NULL, 'Source of funds', 0, 10, 1, 0, 0, 1),
(783, 1, 26, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(784, 1, 26, 2, 'Policy number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(785, 1, 26, 2, 'Identifying number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(867, 1, 27, 2, 'Requester:', NULL, NULL, 'Requester', 0, 17, 1, 0, 0, 1),
(791, 1, 27, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(798, 1, 27, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(792, 1, 27, 2, 'Date and time of the online session:', 'YYYY-MM-DDTHH:mm:ssZ', NULL, NULL, 0, 1, 1, 0, 19, 4),
(797, 1, 27, 2, 'Time zone of the online session:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 5),
(793, 1, 27, 2, 'Type of device used:', NULL, 'dev_type', NULL, 0, 3, 1, 0, 100, 6),
(794, 1, 27, 2, 'Username:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 7),
(795, 1, 27, 2, 'Device identifier number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 8),
(796, 1, 27, 2, 'Internet protocol address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 9),
(838, 1, 27, 2, 'Reference number:', NULL, NULL, 'Account', 0, 1, 1, 0, 100, 10),
(839, 1, 27, 2, 'Other number related to the reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 11),
(840, 1, 27, 2, 'Financial institution number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 12),
(841, 1, 27, 2, 'Branch number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 13),
(842, 1, 27, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 14),
(843, 1, 27, 2, 'Account type:', NULL, 'accounttypes', NULL, 0, 3, 1, 0, 100, 15),
(844, 1, 27, 2, 'Account currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 16),
(846, 1, 27, 2, 'Date the account was opened:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 17),
(849, 1, 27, 2, 'Account holder:', NULL, NULL, NULL, 0, 10, 1, 0, 0, 18),
(802, 1, 27, 2, 'Are there other account holders?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 19),
(801, 1, 27, 2, 'Was the transaction requested on behalf of another person or entity?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 20),
(805, 1, 24, 2, 'Other account holder:', NULL, NULL, 'Other account holder', 0, 10, 1, 0, 0, 1),
(803, 1, 24, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(804, 1, 24, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(806, 1, 24, 2, 'Relationship of the requester to this account holder:', NULL, 'relationships', NULL, 0, 3, 1, 0, 100, 4),
(809, 1, 19, 2, 'On behalf of:', NULL, NULL, 'On behalf of', 0, 11, 1, 0, 0, 1),
(807, 1, 19, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(808, 1, 19, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(810, 1, 19, 2, 'Relationship of the requester to this person or entity:', NULL, 'relationships', NULL, 0, 3, 1, 0, 100, 4),
(822, 1, 22, 2, 'Disposition:', NULL, 'dispositions2', 'Completing action', 1, 3, 1, 0, 100, 1),
(823, 1, 22, 2, 'Amount:', 'X,XXX.XX', NULL, NULL, 0, 1, 1, 0, 20, 2),
(824, 1, 22, 2, 'Currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 3),
(825, 1, 22, 2, 'Virtual currency type:', NULL, 'virtualcurrencies', NULL, 0, 3, 1, 0, 100, 4),
(826, 1, 22, 2, 'Exchange rate:', 'X.XXXXXXX', NULL, NULL, 0, 1, 1, 0, 20, 5),
(827, 1, 22, 2, 'Value in Canadian dollars:', 'X,XXX.XX', NULL, NULL, 0, 1, 1, 0, 20, 6),
(828, 1, 22, 2, 'Was another person or entity involved in the completing action?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 8),
(895, 1, 22, 2, 'Fee charged:', 'X,XXX.XX', NULL, NULL, 0, 1, 0, 0, 20, 7),
(871, 1, 28, 2, 'Person or entity involved:', NULL, NULL, 'Involvement', 0, 10, 1, 0, 0, 1),
(868, 1, 28, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(869, 1, 28, 2, 'Policy number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(870, 1, 28, 2, 'Identifying number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(832, 1, 7, 2, 'Beneficiary:', NULL, NULL, 'Beneficiary', 0, 17, 1, 0, 0, 1),
(829, 1, 7, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(830, 1, 7, 2, 'Username:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(831, 1, 7, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(850, 1, 7, 2, 'Reference number:', NULL, NULL, 'Account', 0, 1, 1, 0, 100, 5),
(851, 1, 7, 2, 'Other number related to the reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 6),
(852, 1, 7, 2, 'Financial institution number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 7),
(853, 1, 7, 2, 'Branch number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 8),
(854, 1, 7, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 9),
(855, 1, 7, 2, 'Account type:', NULL, 'accounttypes', NULL, 0, 3, 1, 0, 100, 10),
(856, 1, 7, 2, 'Account currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 11),
(858, 1, 7, 2, 'Date the account was opened:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 12),
(861, 1, 7, 2, 'Account holder:', NULL, NULL, NULL, 0, 10, 1, 0, 0, 13),
(833, 1, 7, 2, 'Was the transaction received on behalf of another person or entity?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 14),
(837, 1, 6, 2, 'Receiver:', NULL, NULL, 'Receiver', 0, 16, 1, 0, 0, 1),
(889, 1, 6, 2, 'Reporting entity location number (outgoing EFT):', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(834, 1, 6, 2, 'BIC or BEI code:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(835, 1, 6, 2, 'EFT activity identification number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4);

-- STR
INSERT INTO `forms` (`id`, `formtype_id`, `formpart_id`, `Version`, `question`, `hint`, `options`, `label`, `Mandatory`, `type`, `Fintrac`, `collapse`, `max_char`, `order`) VALUES
(642, 4, 1, 2, 'Internal reference:', NULL, NULL, 'Report information', 0, 1, 0, 0, 100, 1),
(639, 4, 1, 2, 'Reporting entity report reference number:', 'It Will Fill Automatically', NULL, NULL, 0, 1, 1, 0, 20, 2),
(640, 4, 1, 2, 'Activity sector:', NULL, 'activities', NULL, 1, 3, 1, 0, 0, 3),
(641, 4, 1, 2, 'Ministerial directive:', NULL, 'directives', NULL, 0, 3, 1, 0, 0, 4),
(658, 4, 2, 2, 'Reporting entity transaction reference number:', 'Aa90', NULL, 'Transaction', 0, 1, 1, 0, 100, 1),
(649, 4, 2, 2, 'Was the transaction attempted?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 2),
(650, 4, 2, 2, 'Reason why the transaction was not completed:', NULL, NULL, NULL, 0, 4, 1, 0, 200, 3),
(651, 4, 2, 2, 'Date of transaction:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 4),
(652, 4, 2, 2, 'Time of transaction:', 'HH:mm:ss', NULL, NULL, 0, 1, 1, 0, 8, 5),
(653, 4, 2, 2, 'Time zone of the transaction:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 6),
(654, 4, 2, 2, 'Method of transaction:', NULL, 'transactionmethods', NULL, 0, 3, 1, 0, 100, 7),
(655, 4, 2, 2, 'Date of posting:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 8),
(874, 4, 2, 2, 'Time of posting:', 'HH:mm:ss', NULL, NULL, 0, 1, 1, 0, 8, 9),
(657, 4, 2, 2, 'Time zone of posting:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 10),
(659, 4, 2, 2, 'Purpose of transaction:', NULL, NULL, NULL, 0, 4, 1, 0, 200, 11),
(661, 4, 18, 2, 'Direction:', NULL, 'direction', 'Starting action', 0, 3, 1, 0, 0, 1),
(662, 4, 18, 2, 'Type of funds or asset:', NULL, 'fund_vc', NULL, 0, 3, 1, 0, 0, 2),
(663, 4, 18, 2, 'Amount:', 'X,XXX.XX', NULL, NULL, 0, 1, 1, 0, 20, 3),
(664, 4, 18, 2, 'Currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 4),
(666, 4, 18, 2, 'Exchange rate:', 'X.XXXXXXX', NULL, NULL, 0, 1, 1, 0, 20, 5),
(665, 4, 18, 2, 'Virtual currency type:', NULL, 'virtualcurrencies', NULL, 0, 3, 1, 0, 100, 6),
(667, 4, 18, 2, 'Virtual currency transaction identifier:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 7),
(668, 4, 18, 2, 'Sending virtual currency address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 8),
(669, 4, 18, 2, 'Receiving virtual currency address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 9),
(670, 4, 18, 2, 'Reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 10),
(671, 4, 18, 2, 'Other number related to the reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 11),
(672, 4, 18, 2, 'Financial institution number:', NULL, NULL, 'Account', 0, 1, 1, 0, 100, 12),
(673, 4, 18, 2, 'Branch number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 13),
(674, 4, 18, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 14),
(675, 4, 18, 2, 'Account type:', NULL, 'accounttypes', NULL, 0, 3, 1, 0, 100, 15),
(676, 4, 18, 2, 'Account currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 16),
(677, 4, 18, 2, 'Account virtual currency type:', NULL, 'virtualcurrencies', NULL, 0, 3, 1, 0, 100, 17),
(678, 4, 18, 2, 'Date the account was opened:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 18),
(679, 4, 18, 2, 'Date the account was closed:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 19),
(740, 4, 18, 2, 'Account holder:', NULL, NULL, NULL, 0, 10, 1, 0, 0, 20),
(680, 4, 18, 2, 'Status of the account at the time of the transaction:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 21),
(681, 4, 18, 2, 'How were the funds or virtual currency obtained?', NULL, NULL, NULL, 0, 4, 1, 0, 200, 22),
(682, 4, 18, 2, 'Is the source of the funds or virtual currency known?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 23),
(683, 4, 18, 2, 'Is the conductor known?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 24),
(708, 4, 26, 2, 'Source of funds or virtual currency:', NULL, NULL, 'Source of funds', 0, 10, 1, 0, 0, 1),
(705, 4, 26, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(706, 4, 26, 2, 'Policy number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(707, 4, 26, 2, 'Identifying number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(684, 4, 11, 2, 'Client number:', NULL, NULL, 'Conductor', 0, 1, 1, 0, 100, 1),
(685, 4, 11, 2, 'Date and time of the online session:', 'YYYY-MM-DDTHH:mm:ssZ', NULL, NULL, 0, 1, 1, 0, 19, 2),
(686, 4, 11, 2, 'Type of device used:', NULL, 'dev_type', NULL, 0, 3, 1, 0, 100, 3),
(687, 4, 11, 2, 'Username:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(688, 4, 11, 2, 'Device identifier number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 5),
(689, 4, 11, 2, 'Internet protocol address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 6),
(690, 4, 11, 2, 'Time zone of the online session:', NULL, 'timezones', NULL, 0, 3, 1, 0, 100, 7),
(691, 4, 11, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 8),
(692, 4, 11, 2, 'URL:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 9),
(693, 4, 11, 2, 'Conductor:', NULL, NULL, NULL, 0, 13, 1, 0, 0, 10),
(709, 4, 11, 2, 'Was the transaction conducted on behalf of another person or entity?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 11),
(745, 4, 19, 2, 'On behalf of:', NULL, NULL, 'On behalf of', 0, 13, 1, 0, 0, 1),
(742, 4, 19, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(744, 4, 19, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(743, 4, 19, 2, 'URL:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(746, 4, 19, 2, 'Relationship of the conductor to this person or entity:', NULL, 'relationships', NULL, 0, 3, 1, 0, 100, 5),
(710, 4, 22, 2, 'Disposition:', NULL, 'dispositions2', 'Completing action', 1, 3, 1, 0, 100, 1),
(711, 4, 22, 2, 'Amount:', 'X,XXX.XX', NULL, NULL, 0, 1, 1, 0, 20, 2),
(712, 4, 22, 2, 'Currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 3),
(713, 4, 22, 2, 'Virtual currency type:', NULL, 'virtualcurrencies', NULL, 0, 3, 1, 0, 100, 4),
(714, 4, 22, 2, 'Exchange rate:', 'X.XXXXXXX', NULL, NULL, 0, 1, 1, 0, 20, 5),
(715, 4, 22, 2, 'Value in Canadian dollars:', 'X,XXX.XX', NULL, NULL, 0, 1, 1, 0, 20, 6),
(716, 4, 22, 2, 'Virtual currency transaction identifier:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 7),
(717, 4, 22, 2, 'Sending virtual currency address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 8),
(718, 4, 22, 2, 'Receiving virtual currency address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 9),
(719, 4, 22, 2, 'Reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 10),
(720, 4, 22, 2, 'Other number related to the reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 11),
(721, 4, 22, 2, 'Financial institution number:', NULL, NULL, 'Account', 0, 1, 1, 0, 100, 12),
(722, 4, 22, 2, 'Branch number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 13),
(723, 4, 22, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 14),
(724, 4, 22, 2, 'Account type:', NULL, 'accounttypes', NULL, 0, 3, 1, 0, 100, 15),
(725, 4, 22, 2, 'Account currency:', NULL, 'currencies', NULL, 0, 3, 1, 0, 100, 16),
(726, 4, 22, 2, 'Account virtual currency type:', NULL, 'virtualcurrencies', NULL, 0, 3, 1, 0, 100, 17),
(727, 4, 22, 2, 'Date the account was opened:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 18),
(728, 4, 22, 2, 'Date the account was closed:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 0, 10, 19),
(741, 4, 22, 2, 'Account holder:', NULL, NULL, NULL, 0, 10, 1, 0, 0, 20),
(730, 4, 22, 2, 'Was another person or entity involved in the completing action?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 21),
(731, 4, 22, 2, 'Is the beneficiary known?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 22),
(735, 4, 23, 2, 'Person or entity involved:', NULL, NULL, 'Involvement', 0, 10, 1, 0, 0, 1),
(732, 4, 23, 2, 'Account number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(733, 4, 23, 2, 'Policy number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(734, 4, 23, 2, 'Identifying number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(739, 4, 7, 2, 'Beneficiary:', NULL, NULL, 'Beneficiary', 0, 13, 1, 0, 0, 1),
(736, 4, 7, 2, 'Client number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 2),
(737, 4, 7, 2, 'Username:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 3),
(738, 4, 7, 2, 'Email address:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 4),
(694, 4, 13, 2, 'Description of the suspicious activity:', NULL, NULL, 'Details of suspicion', 1, 4, 1, 0, 200, 1),
(696, 4, 13, 2, 'Type of suspicion:', NULL, 'suspicion_type', NULL, 0, 3, 1, 0, 0, 2),
(695, 4, 13, 2, 'Public-private partnership project names:', NULL, 'project_type', NULL, 0, 6, 1, 0, 0, 3),
(697, 4, 13, 2, 'Was the information of a politically exposed person included in this report?', NULL, 'indicators', NULL, 1, 3, 1, 0, 0, 4),
(698, 4, 13, 2, 'Description of the action taken:', NULL, NULL, 'Action taken', 0, 4, 1, 0, 200, 5),
(862, 4, 13, 2, 'Related report reference number:', NULL, NULL, 'Related report', 0, 1, 1, 0, 100, 6),
(863, 4, 13, 2, 'Related transaction reference number:', NULL, NULL, NULL, 0, 1, 1, 0, 100, 7);

-- Subject forms, formpart_id = subject type: 1 person name, 2 entity name, 3 person details,
-- 4 entity details, 5 person and employer, 6 entity and beneficial ownership, 7 person name and
-- address, 8 entity name and address, 9 person basic details, 10 entity basic details.
-- The order follows statics/Columns (person_*/entity_*), which maps the fields to persons/entities.
INSERT INTO `subj_forms` (`id`, `formpart_id`, `question`, `hint`, `options`, `label`, `Mandatory`, `type`, `fintrac`, `max_char`, `order`) VALUES
(3, 1, 'Surname:', NULL, 'persons', NULL, 1, 2, 1, 100, 1),
(1, 1, 'Given name:', NULL, 'persons', NULL, 1, 2, 1, 100, 2),
(2, 1, 'Other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(55, 1, 'Date of birth:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 0, 10, 4),
(56, 1, 'Telephone number:', NULL, NULL, NULL, 0, 1, 0, 20, 5),
(57, 1, 'Extension:', NULL, NULL, NULL, 0, 1, 0, 10, 6),
(4, 2, 'Name of entity:', NULL, 'entities', NULL, 1, 2, 1, 100, 1),
(7, 3, 'Surname:', NULL, 'persons', NULL, 1, 2, 1, 100, 1),
(5, 3, 'Given name:', NULL, 'persons', NULL, 1, 2, 1, 100, 2),
(6, 3, 'Other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(8, 3, 'Alias:', NULL, NULL, NULL, 0, 1, 1, 100, 4),
(13, 3, 'Unit number:', NULL, NULL, 'Address', 0, 1, 1, 100, 5),
(14, 3, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 6),
(15, 3, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 7),
(16, 3, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 8),
(17, 3, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 9),
(18, 3, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 10),
(19, 3, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 11),
(20, 3, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 12),
(21, 3, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 13),
(22, 3, 'Telephone number:', NULL, NULL, NULL, 0, 1, 1, 20, 14),
(23, 3, 'Extension:', NULL, NULL, NULL, 0, 1, 1, 10, 15),
(9, 3, 'Date of birth:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 10, 16),
(10, 3, 'Country of residence:', NULL, 'countries', NULL, 0, 3, 1, 100, 17),
(12, 3, 'Occupation:', NULL, 'occupations', NULL, 0, 3, 1, 100, 18),
(24, 3, 'Identifier type:', NULL, 'identifiers', 'Identification', 0, 3, 1, 100, 19),
(25, 3, 'Identifier number:', NULL, NULL, NULL, 0, 1, 1, 100, 20),
(206, 3, 'Identifier expiry date:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 0, 10, 21),
(26, 3, 'Jurisdiction of issue (country):', NULL, 'countries', NULL, 0, 3, 1, 100, 22),
(59, 3, 'Jurisdiction of issue (province or state):', NULL, 'states', NULL, 0, 3, 1, 100, 23),
(11, 3, 'Name of employer:', NULL, NULL, NULL, 0, 1, 1, 100, 24),
(28, 4, 'Name of entity:', NULL, 'entities', NULL, 1, 2, 1, 100, 1),
(37, 4, 'Unit number:', NULL, NULL, 'Address', 0, 1, 1, 100, 2),
(38, 4, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(39, 4, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 4),
(40, 4, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 5),
(41, 4, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 6),
(42, 4, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 7),
(43, 4, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 8),
(44, 4, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 9),
(45, 4, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 10),
(46, 4, 'Telephone number:', NULL, NULL, NULL, 0, 1, 1, 20, 11),
(47, 4, 'Extension:', NULL, NULL, NULL, 0, 1, 1, 10, 12),
(29, 4, 'Nature of principal business:', NULL, NULL, NULL, 0, 4, 1, 200, 13),
(30, 4, 'Is the entity registered or incorporated?', NULL, 'indicators', 'Registration or incorporation', 0, 3, 1, 0, 14),
(76, 4, 'Registration or incorporation type:', NULL, 'en_type', NULL, 0, 3, 1, 0, 15),
(31, 4, 'Registration or incorporation number:', NULL, NULL, NULL, 0, 1, 1, 100, 16),
(32, 4, 'Jurisdiction of issue (country):', NULL, 'countries', NULL, 0, 3, 1, 100, 17),
(33, 4, 'Jurisdiction of issue (province or state):', NULL, 'states', NULL, 0, 3, 1, 100, 18),
(48, 4, 'Identifier type:', NULL, 'en_identifiers', 'Identification', 0, 3, 1, 100, 19),
(49, 4, 'Identifier number:', NULL, NULL, NULL, 0, 1, 1, 100, 20),
(50, 4, 'Jurisdiction of issue (country):', NULL, 'countries', NULL, 0, 3, 1, 100, 21),
(51, 4, 'Jurisdiction of issue (province or state):', NULL, 'states', NULL, 0, 3, 1, 100, 22),
(54, 4, 'Authorized person 1 surname:', NULL, NULL, 'Persons authorized to bind the entity', 0, 1, 1, 100, 23),
(52, 4, 'Authorized person 1 given name:', NULL, NULL, NULL, 0, 1, 1, 100, 24),
(53, 4, 'Authorized person 1 other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 25),
(70, 4, 'Authorized person 2 surname:', NULL, NULL, NULL, 0, 1, 1, 100, 26),
(71, 4, 'Authorized person 2 given name:', NULL, NULL, NULL, 0, 1, 1, 100, 27),
(72, 4, 'Authorized person 2 other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 28),
(73, 4, 'Authorized person 3 surname:', NULL, NULL, NULL, 0, 1, 1, 100, 29),
(74, 4, 'Authorized person 3 given name:', NULL, NULL, NULL, 0, 1, 1, 100, 30),
(75, 4, 'Authorized person 3 other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 31),
(79, 5, 'Surname:', NULL, 'persons', NULL, 1, 2, 1, 100, 1),
(77, 5, 'Given name:', NULL, 'persons', NULL, 1, 2, 1, 100, 2),
(78, 5, 'Other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(80, 5, 'Alias:', NULL, NULL, NULL, 0, 1, 1, 100, 4),
(85, 5, 'Unit number:', NULL, NULL, 'Address', 0, 1, 1, 100, 5),
(86, 5, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 6),
(87, 5, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 7),
(88, 5, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 8),
(89, 5, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 9),
(90, 5, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 10),
(91, 5, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 11),
(92, 5, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 12),
(93, 5, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 13),
(94, 5, 'Telephone number:', NULL, NULL, NULL, 0, 1, 1, 20, 14),
(95, 5, 'Extension:', NULL, NULL, NULL, 0, 1, 1, 10, 15),
(81, 5, 'Date of birth:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 10, 16),
(82, 5, 'Country of residence:', NULL, 'countries', NULL, 0, 3, 1, 100, 17),
(84, 5, 'Occupation:', NULL, 'occupations', NULL, 0, 3, 1, 100, 18),
(96, 5, 'Identifier type:', NULL, 'identifiers', 'Identification', 0, 3, 1, 100, 19),
(97, 5, 'Identifier number:', NULL, NULL, NULL, 0, 1, 1, 100, 20),
(100, 5, 'Identifier expiry date:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 0, 10, 21),
(98, 5, 'Jurisdiction of issue (country):', NULL, 'countries', NULL, 0, 3, 1, 100, 22),
(99, 5, 'Jurisdiction of issue (province or state):', NULL, 'states', NULL, 0, 3, 1, 100, 23),
(83, 5, 'Email address:', NULL, NULL, NULL, 0, 1, 0, 100, 24),
(101, 5, 'Name of employer:', NULL, NULL, 'Employer', 0, 1, 1, 100, 25),
(102, 5, 'Unit number:', NULL, NULL, NULL, 0, 1, 1, 100, 26),
(103, 5, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 27),
(104, 5, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 28),
(105, 5, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 29),
(106, 5, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 30),
(107, 5, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 31),
(108, 5, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 32),
(109, 5, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 33),
(110, 5, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 34),
(209, 5, 'Employer telephone number:', NULL, NULL, NULL, 0, 1, 1, 20, 35),
(210, 5, 'Employer extension:', NULL, NULL, NULL, 0, 1, 1, 10, 36),
(111, 6, 'Name of entity:', NULL, 'entities', NULL, 1, 2, 1, 100, 1),
(117, 6, 'Unit number:', NULL, NULL, 'Address', 0, 1, 1, 100, 2),
(118, 6, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(119, 6, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 4),
(120, 6, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 5),
(121, 6, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 6),
(122, 6, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 7),
(123, 6, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 8),
(124, 6, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 9),
(125, 6, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 10),
(126, 6, 'Telephone number:', NULL, NULL, NULL, 0, 1, 1, 20, 11),
(127, 6, 'Extension:', NULL, NULL, NULL, 0, 1, 1, 10, 12),
(112, 6, 'Nature of principal business:', NULL, NULL, NULL, 0, 4, 1, 200, 13),
(113, 6, 'Is the entity registered or incorporated?', NULL, 'indicators', 'Registration or incorporation', 0, 3, 1, 0, 14),
(141, 6, 'Registration or incorporation type:', NULL, 'en_type', NULL, 0, 3, 1, 0, 15),
(114, 6, 'Registration or incorporation number:', NULL, NULL, NULL, 0, 1, 1, 100, 16),
(115, 6, 'Jurisdiction of issue (country):', NULL, 'countries', NULL, 0, 3, 1, 100, 17),
(116, 6, 'Jurisdiction of issue (province or state):', NULL, 'states', NULL, 0, 3, 1, 100, 18),
(128, 6, 'Identifier type:', NULL, 'en_identifiers', 'Identification', 0, 3, 1, 100, 19),
(129, 6, 'Identifier number:', NULL, NULL, NULL, 0, 1, 1, 100, 20),
(130, 6, 'Jurisdiction of issue (country):', NULL, 'countries', NULL, 0, 3, 1, 100, 21),
(131, 6, 'Jurisdiction of issue (province or state):', NULL, 'states', NULL, 0, 3, 1, 100, 22),
(142, 6, 'Structure type:', NULL, 'structure_type', NULL, 0, 3, 1, 100, 23),
(134, 6, 'Authorized person 1 surname:', NULL, NULL, 'Persons authorized to bind the entity', 0, 1, 1, 100, 24),
(132, 6, 'Authorized person 1 given name:', NULL, NULL, NULL, 0, 1, 1, 100, 25),
(133, 6, 'Authorized person 1 other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 26),
(135, 6, 'Authorized person 2 surname:', NULL, NULL, NULL, 0, 1, 1, 100, 27),
(136, 6, 'Authorized person 2 given name:', NULL, NULL, NULL, 0, 1, 1, 100, 28),
(137, 6, 'Authorized person 2 other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 29),
(138, 6, 'Authorized person 3 surname:', NULL, NULL, NULL, 0, 1, 1, 100, 30),
(139, 6, 'Authorized person 3 given name:', NULL, NULL, NULL, 0, 1, 1, 100, 31),
(140, 6, 'Authorized person 3 other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 32),
(143, 6, 'Directors of the corporation', NULL, NULL, 'Directors of the corporation', 0, 9, 1, 0, 33),
(200, 6, 'Persons who own or control 25% or more of the shares of the corporation', NULL, NULL, 'Persons who own or control 25% or more of the shares of the corporation', 0, 8, 1, 0, 34),
(201, 6, 'Trustees of the trust', NULL, NULL, 'Trustees of the trust', 0, 9, 1, 0, 35),
(202, 6, 'Settlors of the trust', NULL, NULL, 'Settlors of the trust', 0, 9, 1, 0, 36),
(203, 6, 'Persons who own or control 25% or more of the units of the trust', NULL, NULL, 'Persons who own or control 25% or more of the units of the trust', 0, 9, 1, 0, 37),
(204, 6, 'Beneficiaries of the trust', NULL, NULL, 'Beneficiaries of the trust', 0, 9, 1, 0, 38),
(205, 6, 'Persons who own or control 25% or more of the entity (not a corporation or trust)', NULL, NULL, 'Persons who own or control 25% or more of the entity (not a corporation or trust)', 0, 8, 1, 0, 39),
(144, 7, 'Surname:', NULL, 'persons', NULL, 1, 2, 1, 100, 1),
(145, 7, 'Given name:', NULL, 'persons', NULL, 1, 2, 1, 100, 2),
(146, 7, 'Other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(147, 7, 'Unit number:', NULL, NULL, 'Address', 0, 1, 1, 100, 4),
(148, 7, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 5),
(149, 7, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 6),
(150, 7, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 7),
(151, 7, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 8),
(152, 7, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 9),
(153, 7, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 10),
(154, 7, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 11),
(155, 7, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 12),
(60, 7, 'Date of birth:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 0, 10, 13),
(61, 7, 'Telephone number:', NULL, NULL, NULL, 0, 1, 0, 20, 14),
(62, 7, 'Extension:', NULL, NULL, NULL, 0, 1, 0, 10, 15),
(156, 8, 'Name of entity:', NULL, 'entities', NULL, 1, 2, 1, 100, 1),
(157, 8, 'Unit number:', NULL, NULL, 'Address', 0, 1, 1, 100, 2),
(158, 8, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(159, 8, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 4),
(160, 8, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 5),
(161, 8, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 6),
(162, 8, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 7),
(163, 8, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 8),
(164, 8, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 9),
(165, 8, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 10),
(166, 9, 'Surname:', NULL, 'persons', NULL, 1, 2, 1, 100, 1),
(167, 9, 'Given name:', NULL, 'persons', NULL, 1, 2, 1, 100, 2),
(168, 9, 'Other name or initial:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(169, 9, 'Unit number:', NULL, NULL, 'Address', 0, 1, 1, 100, 4),
(170, 9, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 5),
(171, 9, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 6),
(172, 9, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 7),
(173, 9, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 8),
(174, 9, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 9),
(175, 9, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 10),
(176, 9, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 11),
(177, 9, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 12),
(178, 9, 'Date of birth:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 1, 10, 13),
(179, 9, 'Occupation:', NULL, 'occupations', NULL, 0, 3, 1, 100, 14),
(180, 9, 'Identifier type:', NULL, 'identifiers', 'Identification', 0, 3, 1, 100, 15),
(181, 9, 'Identifier number:', NULL, NULL, NULL, 0, 1, 1, 100, 16),
(63, 9, 'Identifier expiry date:', 'YYYY-MM-DD', NULL, NULL, 0, 1, 0, 10, 17),
(64, 9, 'Telephone number:', NULL, NULL, NULL, 0, 1, 0, 20, 18),
(65, 9, 'Extension:', NULL, NULL, NULL, 0, 1, 0, 10, 19),
(182, 10, 'Name of entity:', NULL, 'entities', NULL, 1, 2, 1, 100, 1),
(183, 10, 'Unit number:', NULL, NULL, 'Address', 0, 1, 1, 100, 2),
(184, 10, 'Building number:', NULL, NULL, NULL, 0, 1, 1, 100, 3),
(185, 10, 'Street address:', NULL, NULL, NULL, 0, 1, 1, 100, 4),
(186, 10, 'City:', NULL, NULL, NULL, 0, 1, 1, 100, 5),
(187, 10, 'District:', NULL, NULL, NULL, 0, 1, 1, 100, 6),
(188, 10, 'Country:', NULL, 'countries', NULL, 0, 3, 1, 100, 7),
(189, 10, 'Province or state:', NULL, 'states', NULL, 0, 3, 1, 100, 8),
(190, 10, 'Sub-province or sub-locality:', NULL, NULL, NULL, 0, 1, 1, 100, 9),
(191, 10, 'Postal or zip code:', NULL, NULL, NULL, 0, 1, 1, 100, 10),
(192, 10, 'Nature of principal business:', NULL, NULL, NULL, 0, 4, 1, 200, 11),
(193, 10, 'Is the entity registered or incorporated?', NULL, 'indicators', 'Registration or incorporation', 0, 3, 1, 0, 12),
(194, 10, 'Registration or incorporation type:', NULL, 'en_type', NULL, 0, 3, 1, 0, 13),
(195, 10, 'Registration or incorporation number:', NULL, NULL, NULL, 0, 1, 1, 100, 14),
(196, 10, 'Jurisdiction of issue (country):', NULL, 'countries', NULL, 0, 3, 1, 100, 15),
(197, 10, 'Jurisdiction of issue (province or state):', NULL, 'states', NULL, 0, 3, 1, 100, 16),
(198, 10, 'Identifier type:', NULL, 'en_identifiers', 'Identification', 0, 3, 1, 100, 17),
(199, 10, 'Identifier number:', NULL, NULL, NULL, 0, 1, 1, 100, 18);

-- Person contacts: part 1 name, part 2 name, address and telephone
INSERT INTO `pc_forms` (`id`, `formpart_id`, `question`, `hint`, `options`, `type`, `max_char`, `order`) VALUES
(1, 1, 'Surname:', NULL, 'persons', 2, 100, 1),
(2, 1, 'Given name:', NULL, 'persons', 2, 100, 2),
(3, 1, 'Other name or initial:', NULL, NULL, 1, 100, 3),
(6, 2, 'Surname:', NULL, 'persons', 2, 100, 1),
(4, 2, 'Given name:', NULL, 'persons', 2, 100, 2),
(5, 2, 'Other name or initial:', NULL, NULL, 1, 100, 3),
(7, 2, 'Unit number:', NULL, NULL, 1, 100, 4),
(8, 2, 'Building number:', NULL, NULL, 1, 100, 5),
(9, 2, 'Street address:', NULL, NULL, 1, 100, 6),
(10, 2, 'City:', NULL, NULL, 1, 100, 7),
(11, 2, 'District:', NULL, NULL, 1, 100, 8),
(12, 2, 'Country:', NULL, 'countries', 3, 100, 9),
(13, 2, 'Province or state:', NULL, 'states', 3, 100, 10),
(14, 2, 'Sub-province or sub-locality:', NULL, NULL, 1, 100, 11),
(15, 2, 'Postal or zip code:', NULL, NULL, 1, 100, 12),
(16, 2, 'Telephone number:', NULL, NULL, 1, 20, 13),
(17, 2, 'Extension:', NULL, NULL, 1, 10, 14);

-- Risk assessment: 20 questions (each answer moves the trust score by 2.5 or 5)
INSERT INTO `risks_forms` (`id`, `question`) VALUES
(1, 'Is the client or a close associate a politically exposed person?'),
(2, 'Is the client on a sanctions list or linked to a listed person or entity?'),
(3, 'Does the client live or do business in a high-risk country?'),
(4, 'Are the funds sent to or received from a high-risk country?'),
(5, 'Is the source of the funds unclear or undocumented?'),
(6, 'Is the transaction amount unusual for this client?'),
(7, 'Does the client split transactions to stay under reporting thresholds?'),
(8, 'Does the client use cash for large or frequent transactions?'),
(9, 'Is the client reluctant to provide identification or information?'),
(10, 'Are the identification documents doubtful or inconsistent?'),
(11, 'Does the client act on behalf of an undisclosed third party?'),
(12, 'Is the ownership or structure of the client entity complex or unclear?'),
(13, 'Does the client\'s occupation or business match the transactions?'),
(14, 'Does the client use many different beneficiaries or senders?'),
(15, 'Does the client transfer funds with no clear business purpose?'),
(16, 'Does the client use virtual currency without a clear reason?'),
(17, 'Has the client been the subject of a suspicious transaction report?'),
(18, 'Has there been negative news about the client?'),
(19, 'Does the client change transaction instructions at the last minute?'),
(20, 'Is this a new client with high transaction volumes?');

-- ---------------------------------------------------------------------
-- Lookup lists (rebuilt on every import): name is shown in English, name_fr in French;
-- stand is the code sent as text (ISO codes, offsets), fin_code the FINTRAC code number
-- (0 = sent as "Other" with the name).
-- ---------------------------------------------------------------------

DROP TABLE IF EXISTS `currencies`;
CREATE TABLE `currencies` (
  `id` INT NOT NULL,
  `name` VARCHAR(255) NOT NULL DEFAULT '',
  `name_fr` VARCHAR(255) NOT NULL DEFAULT '',
  `stand` VARCHAR(20) NOT NULL DEFAULT '',
  `fin_code` INT NOT NULL DEFAULT 0,
  `risk` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS `states`;
CREATE TABLE `states` (
  `id` INT NOT NULL,
  `country_id` INT NOT NULL DEFAULT 0,
  `name` VARCHAR(255) NOT NULL DEFAULT '',
  `name_fr` VARCHAR(255) NOT NULL DEFAULT '',
  `stand` VARCHAR(20) NOT NULL DEFAULT '',
  `fin_code` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `ix_country` (`country_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS `platforms`;
CREATE TABLE `platforms` (
  `id` INT NOT NULL,
  `name` VARCHAR(100) NOT NULL DEFAULT '',
  `link` VARCHAR(500) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS `countries`;
CREATE TABLE `countries` LIKE `currencies`;
DROP TABLE IF EXISTS `forex`;
CREATE TABLE `forex` LIKE `currencies`;
DROP TABLE IF EXISTS `banks`;
CREATE TABLE `banks` LIKE `currencies`;
DROP TABLE IF EXISTS `timezones`;
CREATE TABLE `timezones` LIKE `currencies`;
DROP TABLE IF EXISTS `occupations`;
CREATE TABLE `occupations` LIKE `currencies`;
DROP TABLE IF EXISTS `activities`;
CREATE TABLE `activities` LIKE `currencies`;
DROP TABLE IF EXISTS `aggregations`;
CREATE TABLE `aggregations` LIKE `currencies`;
DROP TABLE IF EXISTS `directives`;
CREATE TABLE `directives` LIKE `currencies`;
DROP TABLE IF EXISTS `indicators`;
CREATE TABLE `indicators` LIKE `currencies`;
DROP TABLE IF EXISTS `eft_direction`;
CREATE TABLE `eft_direction` LIKE `currencies`;
DROP TABLE IF EXISTS `eft_origin`;
CREATE TABLE `eft_origin` LIKE `currencies`;
DROP TABLE IF EXISTS `resident`;
CREATE TABLE `resident` LIKE `currencies`;
DROP TABLE IF EXISTS `swift`;
CREATE TABLE `swift` LIKE `currencies`;
DROP TABLE IF EXISTS `tags`;
CREATE TABLE `tags` LIKE `currencies`;
DROP TABLE IF EXISTS `transactionmethods`;
CREATE TABLE `transactionmethods` LIKE `currencies`;
DROP TABLE IF EXISTS `dispositions2`;
CREATE TABLE `dispositions2` LIKE `currencies`;
DROP TABLE IF EXISTS `virtualcurrencies`;
CREATE TABLE `virtualcurrencies` LIKE `currencies`;
DROP TABLE IF EXISTS `relationships`;
CREATE TABLE `relationships` LIKE `currencies`;
DROP TABLE IF EXISTS `relationships_eftr`;
CREATE TABLE `relationships_eftr` LIKE `currencies`;
DROP TABLE IF EXISTS `accounttypes`;
CREATE TABLE `accounttypes` LIKE `currencies`;
DROP TABLE IF EXISTS `dev_type`;
CREATE TABLE `dev_type` LIKE `currencies`;
DROP TABLE IF EXISTS `identifiers`;
CREATE TABLE `identifiers` LIKE `currencies`;
DROP TABLE IF EXISTS `en_identifiers`;
CREATE TABLE `en_identifiers` LIKE `currencies`;
DROP TABLE IF EXISTS `en_type`;
CREATE TABLE `en_type` LIKE `currencies`;
DROP TABLE IF EXISTS `structure_type`;
CREATE TABLE `structure_type` LIKE `currencies`;
DROP TABLE IF EXISTS `direction`;
CREATE TABLE `direction` LIKE `currencies`;
DROP TABLE IF EXISTS `fund_vc`;
CREATE TABLE `fund_vc` LIKE `currencies`;
DROP TABLE IF EXISTS `suspicion_type`;
CREATE TABLE `suspicion_type` LIKE `currencies`;
DROP TABLE IF EXISTS `project_type`;
CREATE TABLE `project_type` LIKE `currencies`;

-- stand: ISO code sent as countryCode; ids 1/4/5 are Canada/USA/Mexico (AutoCompleteTF checks the state for them)
INSERT INTO `countries` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Canada', 'Canada', 'CA', 124),
(2, 'China', 'Chine', 'CN', 156),
(3, 'France', 'France', 'FR', 250),
(4, 'United States of America', 'États-Unis d\'Amérique', 'US', 840),
(5, 'Mexico', 'Mexique', 'MX', 484),
(6, 'India', 'Inde', 'IN', 356),
(7, 'Iran (Islamic Republic of)', 'Iran (République islamique d\')', 'IR', 364),
(8, 'Philippines', 'Philippines', 'PH', 608),
(9, 'United Kingdom of Great Britain and Northern Ireland', 'Royaume-Uni de Grande-Bretagne et d\'Irlande du Nord', 'GB', 826);

INSERT INTO `states` (`id`, `country_id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 1, 'Alberta', 'Alberta', 'AB', 0),
(2, 1, 'British Columbia', 'Colombie-Britannique', 'BC', 0),
(3, 1, 'Manitoba', 'Manitoba', 'MB', 0),
(4, 1, 'New Brunswick', 'Nouveau-Brunswick', 'NB', 0),
(5, 1, 'Newfoundland and Labrador', 'Terre-Neuve-et-Labrador', 'NL', 0),
(6, 1, 'Northwest Territories', 'Territoires du Nord-Ouest', 'NT', 0),
(7, 1, 'Nova Scotia', 'Nouvelle-Écosse', 'NS', 0),
(8, 1, 'Nunavut', 'Nunavut', 'NU', 0),
(9, 1, 'Ontario', 'Ontario', 'ON', 0),
(10, 1, 'Prince Edward Island', 'Île-du-Prince-Édouard', 'PE', 0),
(11, 1, 'Quebec', 'Québec', 'QC', 0),
(12, 1, 'Saskatchewan', 'Saskatchewan', 'SK', 0),
(13, 1, 'Yukon', 'Yukon', 'YT', 0),
(14, 4, 'California', 'Californie', 'CA', 0),
(15, 4, 'Florida', 'Floride', 'FL', 0),
(16, 4, 'New York', 'New York', 'NY', 0),
(17, 4, 'Texas', 'Texas', 'TX', 0),
(18, 4, 'Washington', 'Washington', 'WA', 0),
(19, 5, 'Jalisco', 'Jalisco', 'JAL', 0),
(20, 5, 'Mexico City', 'Mexico', 'CMX', 0);

-- name starts with the ISO code followed by " - " (the JSON builders keep the part before " - ")
INSERT INTO `currencies` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'CAD - Canadian Dollar', 'CAD - Dollar canadien', 'CAD', 124),
(2, 'USD - US Dollar', 'USD - Dollar américain', 'USD', 840),
(3, 'EUR - Euro', 'EUR - Euro', 'EUR', 978),
(4, 'GBP - Pound Sterling', 'GBP - Livre sterling', 'GBP', 826),
(5, 'CNY - Yuan Renminbi', 'CNY - Yuan renminbi', 'CNY', 156),
(6, 'INR - Indian Rupee', 'INR - Roupie indienne', 'INR', 356),
(7, 'MXN - Mexican Peso', 'MXN - Peso mexicain', 'MXN', 484),
(8, 'PHP - Philippine Peso', 'PHP - Peso philippin', 'PHP', 608),
(9, 'IRR - Iranian Rial', 'IRR - Rial iranien', 'IRR', 364);

-- currency pairs in the settings (the first 3 letters are kept)
INSERT INTO `forex` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'CAD - Canadian Dollar', 'CAD - Dollar canadien', 'CAD', 0),
(2, 'USD - US Dollar', 'USD - Dollar américain', 'USD', 0),
(3, 'EUR - Euro', 'EUR - Euro', 'EUR', 0),
(4, 'GBP - Pound Sterling', 'GBP - Livre sterling', 'GBP', 0),
(5, 'CNY - Yuan Renminbi', 'CNY - Yuan renminbi', 'CNY', 0),
(6, 'INR - Indian Rupee', 'INR - Roupie indienne', 'INR', 0);

-- stand: financial institution number
INSERT INTO `banks` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Bank of Montreal', 'Banque de Montréal', '001', 0),
(2, 'Bank of Nova Scotia', 'Banque de Nouvelle-Écosse', '002', 0),
(3, 'Royal Bank of Canada', 'Banque Royale du Canada', '003', 0),
(4, 'Toronto-Dominion Bank', 'Banque Toronto-Dominion', '004', 0),
(5, 'National Bank of Canada', 'Banque Nationale du Canada', '006', 0),
(6, 'Canadian Imperial Bank of Commerce', 'Banque Canadienne Impériale de Commerce', '010', 0);

INSERT INTO `timezones` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Pacific Standard Time (UTC-08:00)', 'Heure normale du Pacifique (UTC-08:00)', '-08:00', 0),
(2, 'Pacific Daylight Time (UTC-07:00)', 'Heure avancée du Pacifique (UTC-07:00)', '-07:00', 0),
(3, 'Mountain Standard Time (UTC-07:00)', 'Heure normale des Rocheuses (UTC-07:00)', '-07:00', 0),
(4, 'Mountain Daylight Time (UTC-06:00)', 'Heure avancée des Rocheuses (UTC-06:00)', '-06:00', 0),
(5, 'Central Standard Time (UTC-06:00)', 'Heure normale du Centre (UTC-06:00)', '-06:00', 0),
(6, 'Central Daylight Time (UTC-05:00)', 'Heure avancée du Centre (UTC-05:00)', '-05:00', 0),
(7, 'Eastern Standard Time (UTC-05:00)', 'Heure normale de l\'Est (UTC-05:00)', '-05:00', 0),
(8, 'Eastern Daylight Time (UTC-04:00)', 'Heure avancée de l\'Est (UTC-04:00)', '-04:00', 0),
(9, 'Atlantic Standard Time (UTC-04:00)', 'Heure normale de l\'Atlantique (UTC-04:00)', '-04:00', 0),
(10, 'Atlantic Daylight Time (UTC-03:00)', 'Heure avancée de l\'Atlantique (UTC-03:00)', '-03:00', 0),
(11, 'Newfoundland Standard Time (UTC-03:30)', 'Heure normale de Terre-Neuve (UTC-03:30)', '-03:30', 0),
(12, 'Newfoundland Daylight Time (UTC-02:30)', 'Heure avancée de Terre-Neuve (UTC-02:30)', '-02:30', 0);

INSERT INTO `occupations` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Accountant', 'Comptable', '', 0),
(2, 'Business owner', 'Propriétaire d\'entreprise', '', 0),
(3, 'Cashier', 'Caissier', '', 0),
(4, 'Construction worker', 'Ouvrier de la construction', '', 0),
(5, 'Engineer', 'Ingénieur', '', 0),
(6, 'Retired', 'Retraité', '', 0),
(7, 'Student', 'Étudiant', '', 0),
(8, 'Truck driver', 'Camionneur', '', 0),
(9, 'Unemployed', 'Sans emploi', '', 0),
(10, 'Precious metals dealer', 'Négociant en métaux précieux', '', 0);

-- risk: what raises a client's risk (1 red, 2 grey), read at login into Container's risk lists
UPDATE `countries` SET `risk` = 1 WHERE `stand` = 'IR';
UPDATE `countries` SET `risk` = 2 WHERE `stand` = 'PH';
UPDATE `currencies` SET `risk` = 1 WHERE `stand` = 'IRR';
UPDATE `occupations` SET `risk` = 1 WHERE `id` = 10;

INSERT INTO `activities` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Accountant', 'Comptable', '', 1),
(2, 'Bank', 'Banque', '', 2),
(3, 'Caisse populaire', 'Caisse populaire', '', 3),
(4, 'Crown agent', 'Mandataire de Sa Majesté', '', 4),
(5, 'Casino', 'Casino', '', 5),
(6, 'Co-op credit society', 'Société coopérative de crédit', '', 6),
(7, 'Life insurance broker or agent', 'Représentant ou courtier d\'assurance-vie', '', 9),
(8, 'Life insurance company', 'Société d\'assurance-vie', '', 10),
(9, 'Money services business', 'Entreprise de services monétaires', '', 11),
(10, 'Provincial savings office', 'Bureau d\'épargne provincial', '', 12),
(11, 'Real estate', 'Immobilier', '', 13),
(12, 'Credit union', 'Coopérative de crédit', '', 14),
(13, 'Securities dealer', 'Courtier en valeurs mobilières', '', 15),
(14, 'Trust and/or loan company', 'Société de fiducie ou de prêt', '', 16),
(15, 'British Columbia notary', 'Notaire de la Colombie-Britannique', '', 17),
(16, 'Dealer in precious metals and stones', 'Négociant en métaux précieux et pierres précieuses', '', 18),
(17, 'Credit union central', 'Centrale de caisses de crédit', '', 19),
(18, 'Financial services cooperative', 'Coopérative de services financiers', '', 20),
(19, 'Foreign money services business', 'Entreprise de services monétaires étrangère', '', 21);

INSERT INTO `aggregations` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Same beneficiary', 'Même bénéficiaire', '', 1),
(2, 'Same conductor', 'Même personne qui effectue l\'opération', '', 2),
(3, 'Same third party', 'Même tiers', '', 3),
(4, 'Not applicable', 'Sans objet', '', 4),
(5, 'Same requester', 'Même demandeur', '', 5);

INSERT INTO `directives` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Not applicable', 'Sans objet', '', 0),
(2, 'IR2020', 'IR2020', 'IR2020', 1);

INSERT INTO `indicators` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Yes', 'Oui', 'Y', 1),
(2, 'No', 'Non', 'N', 2);

INSERT INTO `eft_direction` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Initiation', 'Initiation', '', 1),
(2, 'Final receipt', 'Réception finale', '', 2);

INSERT INTO `eft_origin` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Into Canada', 'Vers le Canada', '', 1),
(2, 'Out of Canada', 'Hors du Canada', '', 2);

INSERT INTO `resident` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'In Canada', 'Au Canada', '', 1),
(2, 'Outside Canada', 'À l\'extérieur du Canada', '', 2);

INSERT INTO `swift` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'SWIFT', 'SWIFT', '', 1),
(2, 'Non-SWIFT', 'Non-SWIFT', '', 2);

INSERT INTO `tags` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Remittance information', 'Information de remise', '70', 70),
(2, 'Sender to receiver information', 'Information de l\'expéditeur au destinataire', '72', 72);

INSERT INTO `transactionmethods` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Armoured car', 'Véhicule blindé', '', 1),
(2, 'ATM', 'Guichet automatique', '', 2),
(3, 'In person', 'En personne', '', 3),
(4, 'Mail deposit', 'Dépôt par la poste', '', 4),
(5, 'Night deposit', 'Dépôt de nuit', '', 5),
(6, 'Quick drop', 'Dépôt rapide', '', 6),
(7, 'Online', 'En ligne', '', 0);

INSERT INTO `dispositions2` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Cash out', 'Retrait en espèces', '', 1),
(2, 'Conducted currency exchange', 'Change de devises', '', 2),
(3, 'Deposit to account', 'Dépôt dans un compte', '', 3),
(4, 'Issued cheque', 'Émission d\'un chèque', '', 4),
(5, 'Outgoing electronic funds transfer', 'Télévirement sortant', '', 6),
(6, 'Purchase of jewellery', 'Achat de bijoux', '', 0),
(7, 'Purchase of virtual currency', 'Achat de monnaie virtuelle', '', 0);

INSERT INTO `virtualcurrencies` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Bitcoin', 'Bitcoin', 'BTC', 0),
(2, 'Ether', 'Ether', 'ETH', 0),
(3, 'Litecoin', 'Litecoin', 'LTC', 0),
(4, 'Tether', 'Tether', 'USDT', 0);

INSERT INTO `relationships` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Accountant', 'Comptable', '', 1),
(2, 'Agent', 'Agent', '', 2),
(3, 'Borrower', 'Emprunteur', '', 3),
(4, 'Broker', 'Courtier', '', 4),
(5, 'Customer', 'Client', '', 5),
(6, 'Employee', 'Employé', '', 6),
(7, 'Friend', 'Ami', '', 7),
(8, 'Relative', 'Parent', '', 8);

INSERT INTO `relationships_eftr` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Accountant', 'Comptable', '', 1),
(2, 'Agent', 'Agent', '', 2),
(3, 'Borrower', 'Emprunteur', '', 3),
(4, 'Broker', 'Courtier', '', 4),
(5, 'Customer', 'Client', '', 5),
(6, 'Employee', 'Employé', '', 6),
(7, 'Friend', 'Ami', '', 7),
(8, 'Relative', 'Parent', '', 8);

INSERT INTO `accounttypes` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Business', 'Entreprise', '', 1),
(2, 'Personal', 'Personnel', '', 2),
(3, 'Trust', 'Fiducie', '', 3);

INSERT INTO `dev_type` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Computer', 'Ordinateur', '', 1),
(2, 'Mobile phone', 'Téléphone mobile', '', 2),
(3, 'Tablet', 'Tablette', '', 3);

INSERT INTO `identifiers` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Driver\'s licence', 'Permis de conduire', '', 1),
(2, 'Passport', 'Passeport', '', 2),
(3, 'Permanent resident card', 'Carte de résident permanent', '', 0),
(4, 'Provincial or territorial identity card', 'Carte d\'identité provinciale ou territoriale', '', 0);

INSERT INTO `en_identifiers` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Certificate of corporate status', 'Certificat de statut de société', '', 1),
(2, 'Certificate of incorporation', 'Certificat de constitution', '', 2),
(3, 'Partnership agreement', 'Contrat de société de personnes', '', 3),
(4, 'Articles of association', 'Statuts', '', 4);

INSERT INTO `en_type` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Incorporation', 'Constitution', '', 1),
(2, 'Registration', 'Enregistrement', '', 2);

INSERT INTO `structure_type` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Corporation', 'Société par actions', '', 1),
(2, 'Trust', 'Fiducie', '', 2),
(3, 'Partnership', 'Société de personnes', '', 3),
(4, 'Other entity', 'Autre entité', '', 0);

INSERT INTO `direction` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'In', 'Entrée', '', 1),
(2, 'Out', 'Sortie', '', 2);

INSERT INTO `fund_vc` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Cash', 'Espèces', '', 1),
(2, 'Cheque', 'Chèque', '', 2),
(3, 'Electronic funds transfer', 'Télévirement', '', 3),
(4, 'Virtual currency', 'Monnaie virtuelle', '', 4);

INSERT INTO `suspicion_type` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Money laundering', 'Blanchiment d\'argent', '', 1),
(2, 'Terrorist activity financing', 'Financement d\'activités terroristes', '', 2),
(3, 'Sanctions evasion', 'Contournement des sanctions', '', 3);

INSERT INTO `project_type` (`id`, `name`, `name_fr`, `stand`, `fin_code`) VALUES
(1, 'Project PROTECT', 'Projet PROTECT', '', 1),
(2, 'Project GUARDIAN', 'Projet GUARDIAN', '', 2),
(3, 'Project CHAMELEON', 'Projet CHAMELEON', '', 3),
(4, 'Project ATHENA', 'Projet ATHENA', '', 4),
(5, 'Project SHADOW', 'Projet SHADOW', '', 5),
(6, 'Project LEGION', 'Projet LEGION', '', 6),
(7, 'Project ANTON', 'Projet ANTON', '', 7);

-- social platforms offered in the business panel (link = URL prefix)
INSERT INTO `platforms` (`id`, `name`, `link`) VALUES
(1, 'Facebook', 'https://www.facebook.com/'),
(2, 'Instagram', 'https://www.instagram.com/'),
(3, 'LinkedIn', 'https://www.linkedin.com/'),
(4, 'X', 'https://x.com/'),
(5, 'YouTube', 'https://www.youtube.com/');
