-- Part of the stand-in for the app's backend, which can't be had: the seed data of one small school.
-- Passwords are plaintext (the client's login digest needs them).

-- ---- school structure ----
INSERT INTO dbuser.t_grade (grade_id, grade_name) VALUES (7, 'Grade 7');

INSERT INTO dbuser.t_course (course_id, course_name, course_type, state, seq) VALUES
    (1, 'Chinese', 1, 1, 1),
    (2, 'Math', 1, 1, 2),
    (3, 'English', 1, 1, 3),
    (4, 'Biology', 1, 1, 4),
    (5, 'History', 1, 1, 5);

-- ---- users ----
-- user_type: 0 parent, 1 teacher, 2 student, 3 guest
INSERT INTO dbuser.t_user (user_id, account, password, user_name, user_type, certificate, phone, sex, class_id, student_no) VALUES
    (3001, 't3001', 'teacher1', 'Wang Fang', 1, '330102198503124527', '13900003001', 2, NULL, NULL),
    (3002, 't3002', 'teacher2', 'Liu Yang', 1, '330104199009081214', '13900003002', 1, NULL, NULL),
    (9001, 'office', 'office123', 'Academic Office', 1, NULL, '057188001234', 0, NULL, NULL),
    (9999, 'guest', 'GUEST_PASSWORD', 'Guest', 3, NULL, NULL, 0, NULL, NULL);

INSERT INTO dbuser.t_class (class_id, grade_id, class_name, head_teacher_id) VALUES
    (701, 7, 'Class 7-1', 3001),
    (702, 7, 'Class 7-2', 3002);

INSERT INTO dbuser.t_user (user_id, account, password, user_name, user_type, certificate, phone, sex, class_id, student_no) VALUES
    (1001, 's1001', '123456', 'Zhang Wei', 2, '330106201107154318', '13800001001', 1, 701, '20240701'),
    (1002, 's1002', '654321', 'Li Na', 2, '330106201103022024', '13800001002', 2, 701, '20240702'),
    (1003, 's1003', '135790', 'Chen Hao', 2, '330105201109301139', '13800001003', 1, 702, '20240751'),
    (2001, 'p1001', '111111', 'Zhang Jianguo', 0, '330106198201204313', '13700002001', 1, NULL, NULL);

INSERT INTO dbuser.t_user_type (user_id, user_type) VALUES
    (1001, 2), (1002, 2), (1003, 2), (2001, 0), (3001, 1), (3002, 1), (9001, 1);

INSERT INTO dbuser.t_user_parent (parent_user_id, child_user_id) VALUES (2001, 1001);

INSERT INTO dbuser.t_class_course (class_id, course_id, teacher_id) VALUES
    (701, 1, 3002), (701, 2, 3001), (701, 3, 3002), (701, 4, 3001),
    (702, 2, 3001), (702, 3, 3002);

-- ---- menus: SystemPerm's codes ----
INSERT INTO dbuser.t_perm_menu (menu_code, menu_name, url, img_file, parent_menu_code, menu_seq) VALUES
    (30000, 'Exam scores', NULL, 'examscore_main.png', 0, 1),
    (30001, 'My scores', 'searchExamScore.jsp', NULL, 30000, 1),
    (30002, 'Rankings', 'searchExamScoreRank.jsp', NULL, 30000, 2),
    (31000, 'Exam affairs', NULL, 'exammanage_main.png', 0, 2),
    (31002, 'Exam registration', 'studentRegisterExam.jsp', NULL, 31000, 1),
    (32000, 'Timetable', NULL, 'classcourse_main.png', 0, 3),
    (32001, 'My timetable', 'myClassCourse.jsp', NULL, 32000, 1),
    (32002, 'Search timetables', 'searchClassCourse.jsp', NULL, 32000, 2),
    (34000, 'Homework', NULL, 'homework_main.png', 0, 4),
    (34001, 'Missing homework', 'noneHomeworkManage.jsp', NULL, 34000, 1),
    (34002, 'Search missing homework', 'searchNoneHomework.jsp', NULL, 34000, 2),
    (38000, 'Home and school', NULL, 'fsc_main.png', 0, 5),
    (38001, 'School messages', 'fscAllNotice.jsp', NULL, 38000, 1),
    (38002, 'Grade messages', 'fscGradeNotice.jsp', NULL, 38000, 2),
    (38003, 'Class messages', 'fscClassNotice.jsp', NULL, 38000, 3),
    (38004, 'Personal messages', 'fscPersonalNotice.jsp', NULL, 38000, 4),
    (39000, 'Announcements', NULL, 'noticedll_main.png', 0, 6),
    (39001, 'School announcements', 'noticeAllNotice.jsp', NULL, 39000, 1),
    (39002, 'Grade announcements', 'noticeGradeNotice.jsp', NULL, 39000, 2),
    (39003, 'Class announcements', 'noticeClassNotice.jsp', NULL, 39000, 3),
    (39004, 'Department announcements', 'noticeDepartmentNotice.jsp', NULL, 39000, 4),
    (39005, 'Personal announcements', 'noticePersonalNotice.jsp', NULL, 39000, 5),
    (39006, 'Group announcements', 'noticeGroupNotice.jsp', NULL, 39000, 6),
    (39007, 'Search announcements', 'searchNotice.jsp', NULL, 39000, 7),
    (40000, 'Electives', NULL, 'electivecourse_main.png', 0, 7),
    (40005, 'Elective registration', 'studentRegisterElectiveCourse.jsp', NULL, 40000, 1),
    (40006, 'My electives', 'myElectiveCourse.jsp', NULL, 40000, 2),
    (42000, 'Clubs', NULL, 'clubdll_main.png', 0, 8),
    (42005, 'Club registration', 'studentRegisterClub.jsp', NULL, 42000, 1),
    (42006, 'My clubs', 'myClub.jsp', NULL, 42000, 2),
    (50000, 'Salary', NULL, 'wagemanage_main.png', 0, 9),
    (50001, 'My salary', 'searchWage.jsp', NULL, 50000, 1),
    (52000, 'Overtime', NULL, 'workovertime_main.png', 0, 10),
    (52001, 'My overtime', 'searchWorkOvertime.jsp', NULL, 52000, 1),
    (52002, 'Report overtime', 'requestWorkOvertime.jsp', NULL, 52000, 2),
    (54000, 'To-do', NULL, 'routeplan_main.png', 0, 11),
    (54001, 'My to-do list', 'routePlanManage.jsp', NULL, 54000, 1),
    (56000, 'School cars', NULL, 'schoolcar_main.png', 0, 12),
    (56001, 'Request a car', 'requestSchoolCar.jsp', NULL, 56000, 1),
    (56004, 'My car requests', 'searchSchoolCarRequest.jsp', NULL, 56000, 2),
    (78000, 'UPS', NULL, 'ups_main.png', 0, 13),
    (78001, 'UPS management', 'ups_manage.jsp', NULL, 78000, 1),
    (99000, 'Settings', NULL, 'userset_main.png', 0, 99),
    (99003, 'My details', 'modifySelfBaseInfo.jsp', NULL, 99000, 1),
    (99004, 'Change password', 'modifySelfPwd.jsp', NULL, 99000, 2);

-- Android (client_type 2) offers every menu but UPS, which is web only (client_type 1).
INSERT INTO dbuser.t_perm_menu_client (menu_code, client_type, img_file)
    SELECT menu_code, 2, img_file FROM dbuser.t_perm_menu WHERE menu_code NOT IN (78000, 78001);
INSERT INTO dbuser.t_perm_menu_client (menu_code, client_type, img_file)
    SELECT menu_code, 1, img_file FROM dbuser.t_perm_menu;

-- Menus per user (system_code 2 = the app).
INSERT INTO dbuser.t_user_systemmenu (user_id, system_code, menu_code, parent_menu_code, menu_seq)
    SELECT u.user_id, 2, m.menu_code, m.parent_menu_code, m.menu_seq
    FROM dbuser.t_perm_menu m, dbuser.t_user u
    WHERE u.user_id IN (1001, 1002, 1003) AND m.menu_code IN (30000, 30001, 30002, 31000, 31002, 32000, 32001,
        38000, 38001, 38003, 39000, 39001, 39003, 39007, 40000, 40005, 40006, 42000, 42005, 42006, 99000, 99003, 99004);
INSERT INTO dbuser.t_user_systemmenu (user_id, system_code, menu_code, parent_menu_code, menu_seq)
    SELECT 2001, 2, menu_code, parent_menu_code, menu_seq FROM dbuser.t_perm_menu
    WHERE menu_code IN (30000, 30001, 30002, 32000, 32001, 38000, 38001, 38003, 38004, 99000, 99003, 99004);
INSERT INTO dbuser.t_user_systemmenu (user_id, system_code, menu_code, parent_menu_code, menu_seq)
    SELECT u.user_id, 2, m.menu_code, m.parent_menu_code, m.menu_seq
    FROM dbuser.t_perm_menu m, dbuser.t_user u
    WHERE u.user_id IN (3001, 3002) AND m.menu_code IN (30000, 30001, 30002, 32000, 32001, 32002, 34000, 34001,
        34002, 38000, 38001, 38002, 38003, 38004, 39000, 39001, 39002, 39003, 39004, 39005, 39006, 39007, 50000,
        50001, 52000, 52001, 52002, 54000, 54001, 56000, 56001, 56004, 78000, 78001, 99000, 99003, 99004);
INSERT INTO dbuser.t_user_systemmenu (user_id, system_code, menu_code, parent_menu_code, menu_seq)
    SELECT 9001, 2, menu_code, parent_menu_code, menu_seq FROM dbuser.t_perm_menu
    WHERE menu_code IN (39000, 39001, 39007, 99000, 99003, 99004);

-- ---- push tags ----
INSERT INTO dbuser.t_user_pushtag (user_id, tag) VALUES
    (1001, 'school'), (1001, 'grade_7'), (1001, 'class_701'), (1001, 'student'),
    (1002, 'school'), (1002, 'grade_7'), (1002, 'class_701'), (1002, 'student'),
    (1003, 'school'), (1003, 'grade_7'), (1003, 'class_702'), (1003, 'student'),
    (2001, 'school'), (2001, 'grade_7'), (2001, 'class_701'), (2001, 'parent'),
    (3001, 'school'), (3001, 'teacher'), (3001, 'grade_7'), (3001, 'class_701'), (3001, 'class_702'), (3001, 'course_math'),
    (3002, 'school'), (3002, 'teacher'), (3002, 'grade_7'), (3002, 'class_701'), (3002, 'class_702'), (3002, 'course_english'),
    (9001, 'school'), (9001, 'office');

-- ---- notice types (the client's icons by type) ----
INSERT INTO dbuser.t_notice_type (notice_type, name, transaction) VALUES
    (1, 'Notice', 0), (2, 'Meeting', 0), (3, 'Invigilation', 0), (4, 'Timetable change', 0), (5, 'To-do', 0),
    (6, 'Home and school', 0), (7, 'Exam score', 0), (8, 'Exam registration', 0), (9, 'Club registration', 0),
    (10, 'Approval request', 0), (11, 'Approval result', 0), (12, 'Elective registration', 0),
    (13, 'Overtime approval', 0), (14, 'Overtime result', 0), (15, 'Car request', 0), (16, 'Car approval', 0),
    (17, 'Web notice', 0), (18, 'Salary', 0), (19, 'Finance', 0), (20, 'System', 0);

-- ---- home news (kind 1) and school notices (kind 2); the articles are served by showNews.jsp ----
INSERT INTO dbuser.t_home_news (news_id, news_kind, img_file, title, content, url, create_time, state) VALUES
    (1, 1, 'http://www.school-portal.example/images/news/1.jpg', 'Robotics team wins city contest',
        'Our Grade 7 robotics team took first place at the city youth robotics contest on Saturday.',
        'http://app.school.example:8080/showNews.jsp?newsID=1', TIMESTAMP '2024-10-12 09:30:00', 1),
    (2, 1, 'http://www.school-portal.example/images/news/2.jpg', 'Autumn sports day results',
        'Class 7-1 won the relay and Class 7-2 the tug of war. Thanks to all volunteers.',
        'http://app.school.example:8080/showNews.jsp?newsID=2', TIMESTAMP '2024-10-20 16:00:00', 1),
    (3, 1, 'http://www.school-portal.example/images/news/3.jpg', 'School newsletter, October',
        'In this issue: the new timetable, the library renovation, and interviews with our new teachers.',
        'http://app.school.example:8080/showNews.jsp?newsID=3', TIMESTAMP '2024-10-28 08:00:00', 1),
    (4, 1, 'http://www.school-portal.example/images/news/4.jpg', 'New library opens',
        'The renovated library opens on Monday with 3,000 new books & a reading room.',
        'http://app.school.example:8080/showNews.jsp?newsID=4', TIMESTAMP '2024-11-05 10:15:00', 1),
    (5, 1, 'http://www.school-portal.example/images/news/5.jpg', 'Science week <Nov 11-15>',
        'Workshops, a science fair and an open lab every afternoon during science week.',
        'http://app.school.example:8080/showNews.jsp?newsID=5', TIMESTAMP '2024-11-12 07:45:00', 1),
    (6, 1, 'http://www.school-portal.example/images/news/6.jpg', 'Tree planting day',
        'Students planted 120 trees along the east playground.',
        'http://app.school.example:8080/showNews.jsp?newsID=6', TIMESTAMP '2024-03-12 11:00:00', 1),
    (7, 1, NULL, 'Draft: canteen menu survey', 'Withdrawn draft.',
        'http://app.school.example:8080/showNews.jsp?newsID=7', TIMESTAMP '2024-11-13 12:00:00', 0),
    (101, 2, NULL, 'Mid-term exam timetable',
        'Mid-term exams run from November 18 to 20. Bring two pencils and your student card.',
        'http://app.school.example:8080/showNews.jsp?newsID=101', TIMESTAMP '2024-11-08 15:00:00', 1),
    (102, 2, NULL, 'Flu prevention',
        'Please keep children with a fever at home and tell the class teacher.',
        'http://app.school.example:8080/showNews.jsp?newsID=102', TIMESTAMP '2024-11-01 09:00:00', 1),
    (103, 2, NULL, 'Parents'' open day',
        'Parents are welcome to attend lessons on Friday November 29, 8:00 to 11:30.',
        'http://app.school.example:8080/showNews.jsp?newsID=103', TIMESTAMP '2024-11-10 18:20:00', 1),
    (104, 2, 'http://www.school-portal.example/images/news/104.jpg', 'Winter uniform',
        'Winter uniforms can be collected from the school shop from December 2.',
        'http://app.school.example:8080/showNews.jsp?newsID=104', TIMESTAMP '2024-11-14 08:30:00', 1);

-- ---- personal notices ----
INSERT INTO dbuser.t_notice (notice_id, notice_type, user_id, title, content, create_time) VALUES
    (1, 1, 9001, 'Welcome back', 'Welcome back to school. Classes start at 7:50 on Monday.', LOCALTIMESTAMP(0) - INTERVAL '20' DAY),
    (2, 1, 9001, 'Old timetable', 'This timetable has been replaced.', LOCALTIMESTAMP(0) - INTERVAL '15' DAY),
    (3, 1, 9001, 'Sports day on Friday', 'Sports day is on Friday. Wear your sports uniform and bring water.', LOCALTIMESTAMP(0) - INTERVAL '30' HOUR),
    (4, 7, 3001, 'Math mid-term score', 'Your math mid-term score is 92 of 100. The class average is 81.5.', LOCALTIMESTAMP(0) - INTERVAL '26' HOUR),
    (5, 6, 3001, 'Homework reminder', 'Math exercise sheet 5 is due tomorrow. Please check it at home.', LOCALTIMESTAMP(0) - INTERVAL '20' HOUR),
    (6, 17, 9001, 'School newsletter, October', 'http://app.school.example:8080/showNews.jsp?newsID=3', LOCALTIMESTAMP(0) - INTERVAL '10' HOUR),
    (7, 4, 9001, 'Timetable change', 'Thursday period 3: Math and English swap rooms (Room 204 <-> Room 206).', LOCALTIMESTAMP(0) - INTERVAL '6' HOUR),
    (8, 2, 9001, 'Grade 7 teachers meeting', 'Meeting on Wednesday at 16:10 in Meeting Room 2.', LOCALTIMESTAMP(0) - INTERVAL '28' HOUR),
    (9, 3, 9001, 'Invigilation duty', 'You invigilate the Math mid-term in Room 305 on November 18, 8:00-9:30.', LOCALTIMESTAMP(0) - INTERVAL '8' HOUR),
    (10, 5, 9001, 'Lesson plans due', 'Please upload next week''s lesson plans by Friday.', LOCALTIMESTAMP(0) - INTERVAL '3' HOUR),
    (11, 1, 9001, 'Parent-teacher conference', 'The parent-teacher conference is next Thursday at 18:30.', LOCALTIMESTAMP(0));

-- Notice 11 is scheduled for tomorrow: not listed and not delivered before then.
INSERT INTO dbuser.t_notice_user (notice_id, user_id, client_type, state, should_notice_time, send_time, read_time) VALUES
    (1, 1001, 2, 2, LOCALTIMESTAMP(0) - INTERVAL '20' DAY, LOCALTIMESTAMP(0) - INTERVAL '20' DAY, LOCALTIMESTAMP(0) - INTERVAL '19' DAY),
    (2, 1001, 2, 99, LOCALTIMESTAMP(0) - INTERVAL '15' DAY, LOCALTIMESTAMP(0) - INTERVAL '15' DAY, LOCALTIMESTAMP(0) - INTERVAL '14' DAY),
    (3, 1001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '30' HOUR, NULL, NULL),
    (3, 1002, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '30' HOUR, NULL, NULL),
    (3, 1003, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '30' HOUR, NULL, NULL),
    (3, 2001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '30' HOUR, NULL, NULL),
    (3, 3001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '30' HOUR, NULL, NULL),
    (3, 3002, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '30' HOUR, NULL, NULL),
    (4, 1001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '26' HOUR, NULL, NULL),
    (5, 1001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '20' HOUR, NULL, NULL),
    (5, 2001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '20' HOUR, NULL, NULL),
    (6, 1001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '10' HOUR, NULL, NULL),
    (6, 2001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '10' HOUR, NULL, NULL),
    (6, 3001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '10' HOUR, NULL, NULL),
    (7, 1001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '6' HOUR, NULL, NULL),
    (7, 3001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '6' HOUR, NULL, NULL),
    (8, 3001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '28' HOUR, NULL, NULL),
    (8, 3002, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '28' HOUR, NULL, NULL),
    (9, 3001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '8' HOUR, NULL, NULL),
    (10, 3001, 2, 0, LOCALTIMESTAMP(0) - INTERVAL '3' HOUR, NULL, NULL),
    (11, 1001, 2, 0, LOCALTIMESTAMP(0) + INTERVAL '1' DAY, NULL, NULL),
    (11, 2001, 2, 0, LOCALTIMESTAMP(0) + INTERVAL '1' DAY, NULL, NULL);

-- =================================================================================================
-- ---- homework and question papers (schema.sql explains the tables and the card geometry) ----
-- =================================================================================================

-- More students in Class 7-1, so the class has five: s1001, s1002, s1004, s1005, s1006.
INSERT INTO dbuser.t_user (user_id, account, password, user_name, user_type, certificate, phone, sex, class_id, student_no) VALUES
    (1004, 's1004', '246810', 'Wang Lei', 2, '330106201105113417', '13800001004', 1, 701, '20240703'),
    (1005, 's1005', '112233', 'Zhao Min', 2, '330106201108270026', '13800001005', 2, 701, '20240704'),
    (1006, 's1006', '445566', 'Sun Qiang', 2, '330106201112091232', '13800001006', 1, 701, '20240705');
INSERT INTO dbuser.t_user_type (user_id, user_type) VALUES (1004, 2), (1005, 2), (1006, 2);
INSERT INTO dbuser.t_user_systemmenu (user_id, system_code, menu_code, parent_menu_code, menu_seq)
    SELECT u.user_id, 2, m.menu_code, m.parent_menu_code, m.menu_seq FROM dbuser.t_user_systemmenu m, dbuser.t_user u
    WHERE m.user_id = 1001 AND u.user_id IN (1004, 1005, 1006);
INSERT INTO dbuser.t_user_pushtag (user_id, tag)
    SELECT u.user_id, t.tag FROM dbuser.t_user_pushtag t, dbuser.t_user u WHERE t.user_id = 1001 AND u.user_id IN (1004, 1005, 1006);

-- Papers of t3001. 101 is new (homework 302, not yet submitted); 102 was set earlier (homework
-- 301, corrected) and has the teacher's uploaded answer sheet (question answer 7010).
INSERT INTO dbuser.t_question_paper (question_paper_id, question_paper_name, course_id, grade_id, user_id, create_time, pages, support_state) VALUES
    (101, 'Unit 3: Linear equations', 2, 7, 3001, LOCALTIMESTAMP(0) - INTERVAL '3' DAY, 2, 1),
    (102, 'Unit 2 quiz: Rational numbers', 2, 7, 3001, LOCALTIMESTAMP(0) - INTERVAL '10' DAY, 1, 1);
INSERT INTO dbuser.t_question_card (question_card_id, question_paper_id, card_type, pages, save_file) VALUES
    (201, 101, 2, 2, 'cards/201.pdf'),
    (202, 102, 2, 1, 'cards/202.pdf');
UPDATE dbuser.t_question_paper SET question_card_id = question_paper_id + 100 WHERE question_paper_id IN (101, 102);
-- Older papers of t3001 (111..120, 21..30 days old, one-page cards without rows), so that the
-- paper list runs past its first page of 10.
INSERT INTO dbuser.t_question_paper (question_paper_id, question_paper_name, course_id, grade_id, user_id, create_time, pages, support_state)
    SELECT 100 + x, 'Practice ' || (x - 10), CASE WHEN MOD(x, 3) = 0 THEN 4 ELSE 2 END, 7, 3001, DATEADD('DAY', -10 - x, LOCALTIMESTAMP(0)), 1, 1
    FROM SYSTEM_RANGE(11, 20);
INSERT INTO dbuser.t_question_card (question_card_id, question_paper_id, card_type, pages, save_file)
    SELECT 200 + x, 100 + x, 2, 1, 'cards/' || (200 + x) || '.pdf' FROM SYSTEM_RANGE(11, 20);
UPDATE dbuser.t_question_paper SET question_card_id = question_paper_id + 100 WHERE question_paper_id BETWEEN 111 AND 120;

-- Rows: a line is (2, top, 1042, height), its mark at (12, top); objective rows are 56 high and
-- 80 apart, written-answer rows 150 high and 180 apart (the next mark >= height + 20 below).
INSERT INTO dbuser.t_question_card_line (question_card_line_id, question_card_id, item_type, page_no, beg_line_no, end_line_no, area_left, area_top, area_width, area_height) VALUES
    (2011, 201, 1, 1, 1, 1, 2, 240, 1042, 56),
    (2012, 201, 1, 1, 2, 2, 2, 320, 1042, 56),
    (2013, 201, 2, 1, 3, 3, 2, 400, 1042, 56),
    (2014, 201, 3, 2, 1, 1, 2, 240, 1042, 150),
    (2015, 201, 3, 2, 2, 2, 2, 420, 1042, 150),
    (2021, 202, 1, 1, 1, 1, 2, 240, 1042, 56),
    (2022, 202, 1, 1, 2, 2, 2, 320, 1042, 56),
    (2023, 202, 2, 1, 3, 3, 2, 400, 1042, 56),
    (2024, 202, 3, 1, 4, 4, 2, 480, 1042, 150);

-- question_item_id = paper * 100 + item_seq; root_question_id = the big question the item is in.
INSERT INTO dbuser.t_question_item (question_item_id, question_paper_id, question_id, root_question_id, item_type, item_seq, full_score, stand_answer, has_stand_answer, stand_answer_user_id) VALUES
    (10101, 101, 510101, 510100, 1, 1, 3, '3', 1, 3001),
    (10102, 101, 510102, 510100, 1, 2, 3, '1', 1, 3001),
    (10103, 101, 510103, 510100, 1, 3, 3, '4', 1, 3001),
    (10104, 101, 510104, 510100, 1, 4, 3, '2', 1, 3001),
    (10105, 101, 510105, 510100, 1, 5, 3, '2', 1, 3001),
    (10106, 101, 510106, 510100, 1, 6, 3, '1', 1, 3001),
    (10107, 101, 510107, 510107, 2, 7, 2, '1', 1, 3001),
    (10108, 101, 510108, 510107, 2, 8, 2, '0', 1, 3001),
    (10109, 101, 510109, 510107, 2, 9, 2, '1', 1, 3001),
    (10110, 101, 510110, 510110, 3, 10, 8, 'x = 4', 1, 3001),
    (10111, 101, 510111, 510111, 3, 11, 8, '2x + 3 = 11, so x = 4', 1, 3001),
    (10201, 102, 510201, 510200, 1, 1, 3, '2', 1, 3001),
    (10202, 102, 510202, 510200, 1, 2, 3, '1', 1, 3001),
    (10203, 102, 510203, 510200, 1, 3, 3, '3', 1, 3001),
    (10204, 102, 510204, 510200, 1, 4, 3, '4', 1, 3001),
    (10205, 102, 510205, 510200, 1, 5, 3, '2', 1, 3001),
    (10206, 102, 510206, 510200, 1, 6, 3, '3', 1, 3001),
    (10207, 102, 510207, 510207, 2, 7, 2, '1', 1, 3001),
    (10208, 102, 510208, 510207, 2, 8, 2, '0', 1, 3001),
    (10209, 102, 510209, 510209, 3, 9, 8, '-3/4', 1, 3001);

-- Objective rows hold three items in slots x = 70, 390, 710 (300 wide); a subjective item spans
-- x 70..1010. question_card_item_id = card * 100 + item_seq.
INSERT INTO dbuser.t_question_card_item (question_card_item_id, question_card_line_id, question_card_id, question_item_id, area_left, area_top, area_width, area_height, item_seq)
    SELECT c.question_card_id * 100 + i.item_seq, l.question_card_line_id, c.question_card_id, i.question_item_id,
        CASE WHEN l.item_type = 3 THEN 70 ELSE 70 + 320 * MOD(i.item_seq - 1, 3) END, l.area_top,
        CASE WHEN l.item_type = 3 THEN 940 ELSE 300 END, l.area_height, i.item_seq
    FROM dbuser.t_question_item i
    JOIN dbuser.t_question_card c ON c.question_paper_id = i.question_paper_id
    JOIN dbuser.t_question_card_line l ON l.question_card_id = c.question_card_id AND l.question_card_line_id = CASE
        WHEN c.question_card_id = 201 THEN CASE WHEN i.item_seq <= 3 THEN 2011 WHEN i.item_seq <= 6 THEN 2012
            WHEN i.item_seq <= 9 THEN 2013 WHEN i.item_seq = 10 THEN 2014 ELSE 2015 END
        ELSE CASE WHEN i.item_seq <= 3 THEN 2021 WHEN i.item_seq <= 6 THEN 2022 WHEN i.item_seq <= 8 THEN 2023 ELSE 2024 END END;

-- Options: choice A-D at x = item left + 95, 145, 195, 245; true/false T, F at + 95, 145; the
-- centre y is the row's middle. question_card_select_id = card item * 10 + select_seq.
INSERT INTO dbuser.t_question_card_select (question_card_select_id, question_card_item_id, question_card_id, question_select_id, area_center_x, area_center_y, select_seq)
    SELECT ci.question_card_item_id * 10 + r.x, ci.question_card_item_id, ci.question_card_id, ci.question_item_id * 10 + r.x,
        ci.area_left + 45 + 50 * r.x, ci.area_top + ci.area_height / 2, r.x
    FROM dbuser.t_question_card_item ci JOIN dbuser.t_question_card_line l ON l.question_card_line_id = ci.question_card_line_id
    JOIN SYSTEM_RANGE(1, 4) r ON r.x <= CASE l.item_type WHEN 1 THEN 4 WHEN 2 THEN 2 ELSE 0 END;

-- Homework 301 (a week ago, corrected) and 302 (yesterday, open), both Math for Class 7-1 by t3001.
INSERT INTO dbuser.t_homework (homework_id, homework_name, question_paper_id, question_card_id, class_id, teacher_id, assignment_time, full_score, pages, remark, correct_state) VALUES
    (301, 'Unit 2 quiz', 102, 202, 701, 3001, LOCALTIMESTAMP(0) - INTERVAL '7' DAY, 30, 1, 'Show your working for question 9.', 1),
    (302, 'Unit 3 exercise', 101, 201, 701, 3001, LOCALTIMESTAMP(0) - INTERVAL '1' DAY, 40, 2, NULL, 0);

-- Homework 301: s1001, s1002, s1004 and s1005 submitted page 1 and were corrected; s1006 did not
-- submit. Paper 102: t3001's uploaded answer sheet (7010).
INSERT INTO dbuser.t_question_answer (question_answer_id, homework_id, question_paper_id, answer_user_id, question_card_id, page_no, state, commit_time) VALUES
    (7001, 301, NULL, 1001, 202, 1, 1, LOCALTIMESTAMP(0) - INTERVAL '150' HOUR),
    (7002, 301, NULL, 1002, 202, 1, 1, LOCALTIMESTAMP(0) - INTERVAL '149' HOUR),
    (7003, 301, NULL, 1004, 202, 1, 1, LOCALTIMESTAMP(0) - INTERVAL '146' HOUR),
    (7004, 301, NULL, 1005, 202, 1, 1, LOCALTIMESTAMP(0) - INTERVAL '140' HOUR),
    (7010, NULL, 102, 3001, 202, 1, 1, LOCALTIMESTAMP(0) - INTERVAL '200' HOUR);

-- Layers; file sizes and MD5s are filled in at start from the generated images (AnswerSheets).
INSERT INTO dbuser.t_question_answer_layer (question_answer_id, answer_type, user_id, answer_time, save_file)
    SELECT qa.question_answer_id, t.x, qa.answer_user_id, qa.commit_time,
        CASE WHEN qa.homework_id IS NOT NULL
            THEN 'hw/' || qa.homework_id || '/' || qa.answer_user_id || '/' || qa.page_no || '_' || qa.question_answer_id || '_' || t.x || '.jpg'
            ELSE 'qp/' || qa.question_paper_id || '/' || qa.answer_user_id || '/' || qa.page_no || '_' || qa.question_answer_id || '_' || t.x || '.jpg' END
    FROM dbuser.t_question_answer qa JOIN SYSTEM_RANGE(1, 2) t ON qa.homework_id IS NOT NULL OR t.x = 2;
INSERT INTO dbuser.t_question_answer_layer (question_answer_id, answer_type, user_id, answer_time)
    SELECT question_answer_id, 3, 3001, LOCALTIMESTAMP(0) - INTERVAL '120' HOUR FROM dbuser.t_question_answer WHERE homework_id = 301;

-- Recognised rows as HomeworkOpencv leaves them (see schema.sql).
INSERT INTO dbuser.t_question_answer_line (question_answer_id, question_card_line_id, real_area_left, real_area_top, real_area_width, real_area_height)
    SELECT qa.question_answer_id, l.question_card_line_id, l.area_left, l.area_top, l.area_width, l.area_height
    FROM dbuser.t_question_answer qa JOIN dbuser.t_question_card_line l ON l.question_card_id = qa.question_card_id AND l.page_no = qa.page_no;

-- The answers given (objective: option numbers as in stand_answer) and, for the subjective item 9,
-- the teacher's mark and score. Objective items are graded against the standard answer below.
INSERT INTO dbuser.t_question_answer_item (question_answer_id, question_card_item_id, question_card_line_id, real_area_left, real_area_top, real_area_width, real_area_height, is_correct, score, student_answer, correct_user_id, correct_time)
    SELECT v.qaid, ci.question_card_item_id, ci.question_card_line_id, ci.area_left, 0, ci.area_width, l.area_height,
        CASE WHEN v.qaid = 7010 THEN 0 WHEN qi.item_type IN (1, 2) THEN CASE WHEN v.ans = qi.stand_answer THEN 1 ELSE 2 END ELSE v.correct END,
        CASE WHEN v.qaid = 7010 THEN 0 WHEN qi.item_type IN (1, 2) THEN CASE WHEN v.ans = qi.stand_answer THEN qi.full_score ELSE 0 END ELSE v.score END,
        v.ans, CASE WHEN v.qaid = 7010 THEN NULL ELSE 3001 END, CASE WHEN v.qaid = 7010 THEN NULL ELSE LOCALTIMESTAMP(0) - INTERVAL '120' HOUR END
    FROM (VALUES
        (7001, 1, '2', 0, 0), (7001, 2, '1', 0, 0), (7001, 3, '3', 0, 0), (7001, 4, '1', 0, 0), (7001, 5, '2', 0, 0),
        (7001, 6, '3', 0, 0), (7001, 7, '1', 0, 0), (7001, 8, '0', 0, 0), (7001, 9, '-6/8', 3, 5),
        (7002, 1, '2', 0, 0), (7002, 2, '3', 0, 0), (7002, 3, '3', 0, 0), (7002, 4, '4', 0, 0), (7002, 5, '2', 0, 0),
        (7002, 6, '1', 0, 0), (7002, 7, '0', 0, 0), (7002, 8, '0', 0, 0), (7002, 9, '-3/4', 1, 8),
        (7003, 1, '2', 0, 0), (7003, 2, '1', 0, 0), (7003, 3, '3', 0, 0), (7003, 4, '4', 0, 0), (7003, 5, '2', 0, 0),
        (7003, 6, '3', 0, 0), (7003, 7, '1', 0, 0), (7003, 8, '1', 0, 0), (7003, 9, '3/4', 2, 0),
        (7004, 1, '2', 0, 0), (7004, 2, '1', 0, 0), (7004, 3, '2', 0, 0), (7004, 4, '4', 0, 0), (7004, 5, '2', 0, 0),
        (7004, 6, '3', 0, 0), (7004, 7, '1', 0, 0), (7004, 8, '0', 0, 0), (7004, 9, '-0.75 (no working)', 3, 4),
        (7010, 1, '2', 0, 0), (7010, 2, '1', 0, 0), (7010, 3, '3', 0, 0), (7010, 4, '4', 0, 0), (7010, 5, '2', 0, 0),
        (7010, 6, '3', 0, 0), (7010, 7, '1', 0, 0), (7010, 8, '0', 0, 0)
    ) AS v(qaid, seq, ans, correct, score)
    JOIN dbuser.t_question_answer qa ON qa.question_answer_id = v.qaid
    JOIN dbuser.t_question_card_item ci ON ci.question_card_id = qa.question_card_id AND ci.item_seq = v.seq
    JOIN dbuser.t_question_card_line l ON l.question_card_line_id = ci.question_card_line_id
    JOIN dbuser.t_question_item qi ON qi.question_item_id = ci.question_item_id;

-- Marked options follow the answers: choice option n when n is in the list, true/false select 1
-- for '1' and select 2 for '0'.
INSERT INTO dbuser.t_question_answer_select (question_answer_id, question_card_select_id, question_card_item_id, question_card_line_id, real_area_center_x, real_area_center_y, is_selected)
    SELECT ai.question_answer_id, s.question_card_select_id, s.question_card_item_id, ai.question_card_line_id,
        s.area_center_x, ai.real_area_height / 2,
        CASE WHEN l.item_type = 1 AND ',' || ai.student_answer || ',' LIKE '%,' || s.select_seq || ',%' THEN 1
             WHEN l.item_type = 2 AND ((ai.student_answer = '1' AND s.select_seq = 1) OR (ai.student_answer = '0' AND s.select_seq = 2)) THEN 1
             ELSE 0 END
    FROM dbuser.t_question_answer_item ai
    JOIN dbuser.t_question_card_select s ON s.question_card_item_id = ai.question_card_item_id
    JOIN dbuser.t_question_card_line l ON l.question_card_line_id = ai.question_card_line_id;

-- Submits: score = the sum of the graded items; s1006 has no row (not submitted).
INSERT INTO dbuser.t_homework_submit (homework_id, user_id, score, state, submit_time, correct_time)
    SELECT qa.homework_id, qa.answer_user_id, (SELECT SUM(ai.score) FROM dbuser.t_question_answer_item ai WHERE ai.question_answer_id = qa.question_answer_id),
        2, qa.commit_time, LOCALTIMESTAMP(0) - INTERVAL '120' HOUR
    FROM dbuser.t_question_answer qa WHERE qa.homework_id = 301;
