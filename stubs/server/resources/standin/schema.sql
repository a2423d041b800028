-- Part of the stand-in for the app's backend, which can't be had: the tables behind the commands.
-- H2 in MODE=Oracle (the app's own SQL runs as sent). In this mode '' is NULL, so optional text
-- columns are nullable. Table and column names the app's SQL uses are kept as it spells them.

CREATE SCHEMA IF NOT EXISTS dbuser;

-- Functions the app's SQL calls (static Java methods; the Connection is passed by H2).
CREATE ALIAS dbuser.fun_get_username FOR 'standin.server.Db.funGetUsername';
CREATE ALIAS dbuser.fun_get_permmenuimgfile FOR 'standin.server.Db.funGetPermMenuImgFile';

-- ---- school structure ----
CREATE TABLE dbuser.t_grade (
    grade_id    INT PRIMARY KEY,
    grade_name  VARCHAR(50) NOT NULL
);

CREATE TABLE dbuser.t_class (
    class_id         INT PRIMARY KEY,
    grade_id         INT NOT NULL REFERENCES dbuser.t_grade (grade_id),
    class_name       VARCHAR(50) NOT NULL,
    head_teacher_id  BIGINT
);

-- course_type / state / seq are what GETHOMEWORKCOURSELIST answers.
CREATE TABLE dbuser.t_course (
    course_id    INT PRIMARY KEY,
    course_name  VARCHAR(50) NOT NULL,
    course_type  INT DEFAULT 1 NOT NULL,
    state        INT DEFAULT 1 NOT NULL,
    seq          INT DEFAULT 0 NOT NULL
);

-- ---- users ----
-- user_type (the cookie's field 4): 0 parent, 1 teacher, 2 student, 3 guest.
-- password is plaintext: the client's digest appends it straight to the nonce.
CREATE TABLE dbuser.t_user (
    user_id      BIGINT PRIMARY KEY,
    account      VARCHAR(50) NOT NULL UNIQUE,
    password     VARCHAR(100) NOT NULL,
    user_name    VARCHAR(100) NOT NULL,
    user_type    INT NOT NULL,
    certificate  VARCHAR(30),
    phone        VARCHAR(30),
    sex          INT DEFAULT 0 NOT NULL,      -- 1 male, 2 female, 0 unknown
    class_id     INT REFERENCES dbuser.t_class (class_id),   -- students
    student_no   VARCHAR(30),                 -- students
    state        INT DEFAULT 1 NOT NULL       -- 1 active, 0 disabled (cannot log in)
);

-- All types a user has (FIRSTLOGIN sql id=2; 0/2 unlock the student side, 1 the teacher side).
CREATE TABLE dbuser.t_user_type (
    user_id    BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    user_type  INT NOT NULL,
    PRIMARY KEY (user_id, user_type)
);

CREATE TABLE dbuser.t_user_parent (
    parent_user_id  BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    child_user_id   BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    PRIMARY KEY (parent_user_id, child_user_id)
);

-- Who teaches which course to which class.
CREATE TABLE dbuser.t_class_course (
    class_id    INT NOT NULL REFERENCES dbuser.t_class (class_id),
    course_id   INT NOT NULL REFERENCES dbuser.t_course (course_id),
    teacher_id  BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    PRIMARY KEY (class_id, course_id)
);

-- ---- menus (FIRSTLOGIN sql id=1) ----
-- Codes are SystemPerm's; groups (xx000) have an image and no url, modules a url relative to
-- http://app.school.example:8080/. parent_menu_code / menu_seq are the defaults copied per user.
CREATE TABLE dbuser.t_perm_menu (
    menu_code         INT PRIMARY KEY,
    menu_name         VARCHAR(100) NOT NULL,
    url               VARCHAR(200),
    img_file          VARCHAR(100),
    parent_menu_code  INT DEFAULT 0 NOT NULL,
    menu_seq          INT DEFAULT 0 NOT NULL
);

-- Which menus a client type offers (2 = Android), with that client's image.
CREATE TABLE dbuser.t_perm_menu_client (
    menu_code    INT NOT NULL REFERENCES dbuser.t_perm_menu (menu_code),
    client_type  INT NOT NULL,
    img_file     VARCHAR(100),
    PRIMARY KEY (menu_code, client_type)
);

-- A user's menus per system (system_code 2 = the app).
CREATE TABLE dbuser.t_user_systemmenu (
    user_id           BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    system_code       INT NOT NULL,
    menu_code         INT NOT NULL REFERENCES dbuser.t_perm_menu (menu_code),
    parent_menu_code  INT DEFAULT 0 NOT NULL,
    menu_seq          INT DEFAULT 0 NOT NULL,
    PRIMARY KEY (user_id, system_code, menu_code)
);

-- ---- push tags (GETPUSHTAG) ----
CREATE TABLE dbuser.t_user_pushtag (
    user_id  BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    tag      VARCHAR(100) NOT NULL,
    PRIMARY KEY (user_id, tag)
);

-- ---- personal notices (GETMYNOTICE, SETMYNOTICESTATE, SQL notice paging) ----
-- notice_type 1-20 picks the client's icon; 17 = web notice whose content is a URL.
CREATE TABLE dbuser.t_notice_type (
    notice_type  INT PRIMARY KEY,
    name         VARCHAR(50) NOT NULL,
    transaction  INT DEFAULT 0 NOT NULL
);

CREATE TABLE dbuser.t_notice (
    notice_id    BIGINT PRIMARY KEY,
    notice_type  INT NOT NULL REFERENCES dbuser.t_notice_type (notice_type),
    user_id      BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),   -- sender
    title        VARCHAR(200) NOT NULL,
    content      VARCHAR(4000),
    create_time  TIMESTAMP(0) DEFAULT LOCALTIMESTAMP(0) NOT NULL
);

-- One row per recipient and client type. state: 0 due but not yet delivered, 1 delivered (unread),
-- 2 read, 99 deleted. send_time is set on delivery, read_time on reading.
CREATE TABLE dbuser.t_notice_user (
    notice_id           BIGINT NOT NULL REFERENCES dbuser.t_notice (notice_id),
    user_id             BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    client_type         INT DEFAULT 2 NOT NULL,
    state               INT DEFAULT 0 NOT NULL,
    should_notice_time  TIMESTAMP(0) DEFAULT LOCALTIMESTAMP(0) NOT NULL,
    send_time           TIMESTAMP(0),
    read_time           TIMESTAMP(0),
    PRIMARY KEY (notice_id, user_id, client_type)
);

-- ---- home page (GETHOMENEWS news_kind 1, GETHOMENOTICE news_kind 2) ----
-- img_file and url are full URLs (images on www.school-portal.example, articles on app.school.example:8080).
CREATE TABLE dbuser.t_home_news (
    news_id      BIGINT PRIMARY KEY,
    news_kind    INT NOT NULL,
    img_file     VARCHAR(300),
    title        VARCHAR(200) NOT NULL,
    content      VARCHAR(4000),
    url          VARCHAR(300),
    create_time  TIMESTAMP(0) NOT NULL,
    state        INT DEFAULT 1 NOT NULL       -- 1 published, 0 withdrawn
);

-- ---- files held by the file server (FILETRANS), for later size/MD5 checks ----
CREATE TABLE dbuser.t_server_file (
    file_name      VARCHAR(300) PRIMARY KEY,
    file_size      BIGINT NOT NULL,          -- bytes stored now
    declared_size  BIGINT,                   -- size the uploading client announced
    check_sum      VARCHAR(32),              -- upper-case hex MD5, as the client computes it
    update_time    TIMESTAMP(0) NOT NULL
);

CREATE SEQUENCE dbuser.seq_notice START WITH 1000;
