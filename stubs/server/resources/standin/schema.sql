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

-- =================================================================================================
-- ---- question papers, question cards, homework, answers ----
-- Read side: StudentCommands and PaperCommands. The write commands of StudentCommands,
-- PaperCommands and TeacherCommands store into the tables below; each table says which.
--
-- Geometry: every area is in HomeworkOpencv's corrected page frame, 1044 x 1522 px, whose corners
-- are the outer corners of the sheet's four corner marks (AnswerSheets.java draws a sheet from the
-- card and gives the layout constants). A card line is one answer row: one row mark (30 x 30 at
-- x 12..41, y = area_top .. area_top+29, 200 <= area_top < 1450) in the left margin, so a page's
-- answerLines = its lines, and beg_line_no grows down the page. The client reads a row as the band
-- (mark x - 10, mark top, to the right edge, area_height, or the gap to the next mark if that is
-- less than area_height + 20), so a line is stored as (2, top, 1042, height) with the next mark at
-- least height + 20 below. Items and selects use page x (items within x 10..1034); items take
-- their line's top and height; a select's centre y is the row's middle (area_top + area_height/2).
-- =================================================================================================

-- One paper as set by a teacher. question_card_id = the paper's answer card (questionCardID of
-- GETMYQUESTIONPAPERLIST). support_state: 1 = the app may upload answers for it
-- (UPLOADQUESTIONPAPERANSWER).
CREATE TABLE dbuser.t_question_paper (
    question_paper_id    BIGINT PRIMARY KEY,
    question_paper_name  VARCHAR(200) NOT NULL,
    course_id            INT NOT NULL REFERENCES dbuser.t_course (course_id),
    grade_id             INT NOT NULL REFERENCES dbuser.t_grade (grade_id),
    user_id              BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),    -- setter
    create_time          TIMESTAMP(0) NOT NULL,
    pages                INT NOT NULL,
    support_state        INT DEFAULT 1 NOT NULL,
    question_card_id     BIGINT
);

-- card_type 1 paper itself / 2 full card (choices and answer areas) / 3 simple card; it is the
-- middle field of the sheet's QR codes "<questionPaperID>_<cardType>_<pageNO>_left|right".
-- save_file/file_size/check_sum are parsed by the client and never used.
CREATE TABLE dbuser.t_question_card (
    question_card_id   BIGINT PRIMARY KEY,
    question_paper_id  BIGINT NOT NULL REFERENCES dbuser.t_question_paper (question_paper_id),
    card_type          INT DEFAULT 2 NOT NULL,
    pages              INT NOT NULL,
    save_file          VARCHAR(300) DEFAULT '-' NOT NULL,
    file_size          BIGINT DEFAULT 0 NOT NULL,
    check_sum          VARCHAR(32) DEFAULT '-' NOT NULL
);
ALTER TABLE dbuser.t_question_paper ADD FOREIGN KEY (question_card_id) REFERENCES dbuser.t_question_card (question_card_id);

-- item_type of a line (and of its items): 1 choice, 2 true/false (select 1 true, 2 false),
-- 3 subjective (handwritten). beg/end_line_no: the row's number on its page, top to bottom.
CREATE TABLE dbuser.t_question_card_line (
    question_card_line_id  BIGINT PRIMARY KEY,
    question_card_id       BIGINT NOT NULL REFERENCES dbuser.t_question_card (question_card_id),
    item_type              INT NOT NULL,
    page_no                INT NOT NULL,
    beg_line_no            INT NOT NULL,
    end_line_no            INT NOT NULL,
    area_left              INT NOT NULL,
    area_top               INT NOT NULL,
    area_width             INT NOT NULL,
    area_height            INT NOT NULL
);

-- The paper's question items, item_seq 1..N without gaps. stand_answer: item_type 1 = option
-- numbers joined by ',' ascending ("2", "1,3"); 2 = "1" true / "0" false; 3 = text or HTML
-- (never the "ANSWER=" prefix). Set by the seed, by SETQUESTIONITEMSTANDARDANSWER
-- (stand_answer_user_id = the teacher) and by SETUPLOADQUESTIONPAPERANSWERSTATE from the teacher's
-- uploaded answer sheet (objective items).
CREATE TABLE dbuser.t_question_item (
    question_item_id      BIGINT PRIMARY KEY,
    question_paper_id     BIGINT NOT NULL REFERENCES dbuser.t_question_paper (question_paper_id),
    question_id           BIGINT NOT NULL,
    root_question_id      BIGINT NOT NULL,
    item_type             INT NOT NULL,
    item_seq              INT NOT NULL,
    full_score            DECIMAL(6, 2) NOT NULL,
    stand_answer          VARCHAR(4000),
    has_stand_answer      INT DEFAULT 0 NOT NULL,
    stand_answer_user_id  BIGINT,
    stand_answer_time     TIMESTAMP(0),
    UNIQUE (question_paper_id, item_seq)
);

-- Where a question item sits on the card (area in page frame; area_top/height = its line's).
CREATE TABLE dbuser.t_question_card_item (
    question_card_item_id  BIGINT PRIMARY KEY,
    question_card_line_id  BIGINT NOT NULL REFERENCES dbuser.t_question_card_line (question_card_line_id),
    question_card_id       BIGINT NOT NULL REFERENCES dbuser.t_question_card (question_card_id),
    question_item_id       BIGINT NOT NULL REFERENCES dbuser.t_question_item (question_item_id),
    area_left              INT NOT NULL,
    area_top               INT NOT NULL,
    area_width             INT NOT NULL,
    area_height            INT NOT NULL,
    item_seq               INT NOT NULL
);

-- One option bubble of an objective item: centre in page frame, select_seq 1..N (A, B, ...).
CREATE TABLE dbuser.t_question_card_select (
    question_card_select_id  BIGINT PRIMARY KEY,
    question_card_item_id    BIGINT NOT NULL REFERENCES dbuser.t_question_card_item (question_card_item_id),
    question_card_id         BIGINT NOT NULL REFERENCES dbuser.t_question_card (question_card_id),
    question_select_id       BIGINT NOT NULL,
    area_center_x            INT NOT NULL,
    area_center_y            INT NOT NULL,
    select_seq               INT NOT NULL
);

-- A paper (and card) assigned to a class. correct_state: 0 none, 1 in progress, 2 all corrected
-- (stored by SETHOMEWORKCORRECTSTATE). full_score = sum of the items' full scores, pages = the
-- card's pages.
CREATE TABLE dbuser.t_homework (
    homework_id        BIGINT PRIMARY KEY,
    homework_name      VARCHAR(200) NOT NULL,
    question_paper_id  BIGINT NOT NULL REFERENCES dbuser.t_question_paper (question_paper_id),
    question_card_id   BIGINT NOT NULL REFERENCES dbuser.t_question_card (question_card_id),
    class_id           INT NOT NULL REFERENCES dbuser.t_class (class_id),
    teacher_id         BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    assignment_time    TIMESTAMP(0) NOT NULL,
    full_score         DECIMAL(6, 2) NOT NULL,
    pages              INT NOT NULL,
    remark             VARCHAR(1000),
    correct_state      INT DEFAULT 0 NOT NULL
);

-- A student's submit state per homework. Every student of the homework's class has a submit in
-- the replies (GETSTUDENTHOMEWORKLIST, GETASSIGNMENTHOMEWORKSUBMIT): a missing row reads as
-- state 0, score 0. state: 0 not submitted, 1 submitted (SETSTUDENTQUESTIONANSWERSTATE sets 0 -> 1
-- and submit_time), 2 corrected (SETHOMEWORKSUBMITCORRECTSTATE stores score and state;
-- CORRECTQUESTIONITEMSTUDENTANSWER may keep score = the sum of the item scores).
CREATE TABLE dbuser.t_homework_submit (
    homework_id  BIGINT NOT NULL REFERENCES dbuser.t_homework (homework_id),
    user_id      BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    score        DECIMAL(7, 2) DEFAULT 0 NOT NULL,
    state        INT DEFAULT 0 NOT NULL,
    submit_time  TIMESTAMP(0),
    correct_time TIMESTAMP(0),
    PRIMARY KEY (homework_id, user_id)
);

-- One answered page: either of a homework (homework_id; COMMITHOMEWORKSUBMIT) or an answer
-- sheet uploaded for a paper (question_paper_id; UPLOADQUESTIONPAPERANSWER), never both.
-- answer_user_id = whose page it is. One row per (homework|paper, user, page): a re-commit reuses
-- it. state: 0 committed, files not yet verified; 1 complete (SETSTUDENTQUESTIONANSWERSTATE /
-- SETUPLOADQUESTIONPAPERANSWERSTATE checked the files). Only complete pages are answered in
-- GETSTUDENTHOMEWORKQUESTIONANSWERCARD, GETQUESTIONPAPERQUESTIONANSWERCARD and
-- GETHOMEWORKQUESTIONANSWERCARD.
CREATE TABLE dbuser.t_question_answer (
    question_answer_id  BIGINT PRIMARY KEY,
    homework_id         BIGINT REFERENCES dbuser.t_homework (homework_id),
    question_paper_id   BIGINT REFERENCES dbuser.t_question_paper (question_paper_id),
    answer_user_id      BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    question_card_id    BIGINT NOT NULL REFERENCES dbuser.t_question_card (question_card_id),
    page_no             INT NOT NULL,
    state               INT DEFAULT 0 NOT NULL,
    commit_time         TIMESTAMP(0) DEFAULT LOCALTIMESTAMP(0) NOT NULL,
    CHECK ((homework_id IS NULL) <> (question_paper_id IS NULL)),
    -- one key over both: in MODE=Oracle a row with a NULL equals one with the same other values,
    -- so two keys would let a homework page and a paper page of the same user and number clash
    UNIQUE (homework_id, question_paper_id, answer_user_id, page_no)
);
CREATE SEQUENCE dbuser.seq_question_answer START WITH 10000;

-- The layers of an answered page. answer_type 1 = original photo, 2 = adjusted page image
-- (1044 x 1522 jpg), 3 = the teacher's correction layer (ADDQUESTIONANSWERTASK: one per page, no
-- file: save_file '-', file_size 0, check_sum '-'). user_id = the layer's author. save_file is the file server
-- name (FILETRANS filename, under <data>/files), file_size/check_sum what the uploader declared
-- (check_sum upper-case hex MD5); SETSTUDENTQUESTIONANSWERSTATE / SETUPLOADQUESTIONPAPERANSWERSTATE
-- compare them with dbuser.t_server_file.
-- Server names: hw/<homeworkID>/<userID>/<page>_<questionAnswerID>_<answerType>.jpg for homework,
-- qp/<questionPaperID>/<userID>/<page>_<questionAnswerID>_2.jpg for paper answers.
CREATE TABLE dbuser.t_question_answer_layer (
    question_answer_id  BIGINT NOT NULL REFERENCES dbuser.t_question_answer (question_answer_id),
    answer_type         INT NOT NULL,
    user_id             BIGINT NOT NULL REFERENCES dbuser.t_user (user_id),
    answer_time         TIMESTAMP(0) DEFAULT LOCALTIMESTAMP(0) NOT NULL,
    save_file           VARCHAR(300) DEFAULT '-' NOT NULL,
    file_size           BIGINT DEFAULT 0 NOT NULL,
    check_sum           VARCHAR(32) DEFAULT '-' NOT NULL,
    PRIMARY KEY (question_answer_id, answer_type)
);

-- The recognised rows, items and options of an answered page (COMMITHOMEWORKSUBMIT /
-- UPLOADQUESTIONPAPERANSWER store what the client sends; item_type, page_no, line numbers, item_seq
-- and select_seq are joined from the card).
-- Real areas are as HomeworkOpencv leaves them: a line in page frame, an item's x in page frame
-- with top 0 and its line's height, a select's centre x in page frame and y = line height / 2.
CREATE TABLE dbuser.t_question_answer_line (
    question_answer_id     BIGINT NOT NULL REFERENCES dbuser.t_question_answer (question_answer_id),
    question_card_line_id  BIGINT NOT NULL REFERENCES dbuser.t_question_card_line (question_card_line_id),
    real_area_left         INT NOT NULL,
    real_area_top          INT NOT NULL,
    real_area_width        INT NOT NULL,
    real_area_height       INT NOT NULL,
    PRIMARY KEY (question_answer_id, question_card_line_id)
);

-- is_correct: 0 unmarked, 1 right, 2 wrong, 3 half right; score and student_answer (the
-- "ANSWER=" prefix stripped; objective: option numbers as in stand_answer; subjective: text or the
-- client's HTML crop snippet) come from CORRECTQUESTIONITEMSTUDENTANSWER, with the grading
-- teacher and time.
CREATE TABLE dbuser.t_question_answer_item (
    question_answer_id     BIGINT NOT NULL REFERENCES dbuser.t_question_answer (question_answer_id),
    question_card_item_id  BIGINT NOT NULL REFERENCES dbuser.t_question_card_item (question_card_item_id),
    question_card_line_id  BIGINT NOT NULL REFERENCES dbuser.t_question_card_line (question_card_line_id),
    real_area_left         INT NOT NULL,
    real_area_top          INT NOT NULL,
    real_area_width        INT NOT NULL,
    real_area_height       INT NOT NULL,
    is_correct             INT DEFAULT 0 NOT NULL,
    score                  DECIMAL(6, 2) DEFAULT 0 NOT NULL,
    student_answer         VARCHAR(8000),
    correct_user_id        BIGINT,
    correct_time           TIMESTAMP(0),
    PRIMARY KEY (question_answer_id, question_card_item_id)
);

CREATE TABLE dbuser.t_question_answer_select (
    question_answer_id       BIGINT NOT NULL REFERENCES dbuser.t_question_answer (question_answer_id),
    question_card_select_id  BIGINT NOT NULL REFERENCES dbuser.t_question_card_select (question_card_select_id),
    question_card_item_id    BIGINT NOT NULL REFERENCES dbuser.t_question_card_item (question_card_item_id),
    question_card_line_id    BIGINT NOT NULL REFERENCES dbuser.t_question_card_line (question_card_line_id),
    real_area_center_x       INT NOT NULL,
    real_area_center_y       INT NOT NULL,
    is_selected              INT DEFAULT 0 NOT NULL,
    PRIMARY KEY (question_answer_id, question_card_select_id)
);

-- What the teacher client computed and sent with SETHOMEWORKITEMCLASSTOTAL (a_students..g_students
-- = how many chose option 1..7; floats may arrive as NaN/Infinity and are stored as NULL). Kept
-- for reference only: GETHOMEWORKITEMCLASSTOTAL computes its figures from t_question_answer_item.
CREATE TABLE dbuser.t_homework_item_class_total (
    homework_id          BIGINT NOT NULL REFERENCES dbuser.t_homework (homework_id),
    class_id             INT NOT NULL REFERENCES dbuser.t_class (class_id),
    question_item_id     BIGINT NOT NULL REFERENCES dbuser.t_question_item (question_item_id),
    question_id          BIGINT,
    item_seq             INT,
    full_score           DOUBLE PRECISION,
    max_score            DOUBLE PRECISION,
    min_score            DOUBLE PRECISION,
    average_score        DOUBLE PRECISION,
    correct_users        INT,
    error_users          INT,
    half_users           INT,
    score_rate           DOUBLE PRECISION,
    loss_rate            DOUBLE PRECISION,
    full_score_students  INT,
    zero_score_students  INT,
    full_score_rate      DOUBLE PRECISION,
    zero_score_rate      DOUBLE PRECISION,
    a_students INT, b_students INT, c_students INT, d_students INT, e_students INT, f_students INT, g_students INT,
    update_user_id       BIGINT,
    update_time          TIMESTAMP(0),
    PRIMARY KEY (homework_id, class_id, question_item_id)
);
