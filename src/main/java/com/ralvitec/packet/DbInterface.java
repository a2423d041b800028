/*
 * Keeps the client's in-memory school records (grades, classes, courses, menus, notices, home
 * news, homework, question papers and answer cards) and the static routines that build, link, save
 * and score them. Records sit in shared lists on Transaction, and each group is changed under its
 * own Transaction lock; the methods ending in WithoutLock expect the caller to hold that lock.
 * Server replies arrive as flat lists. The caculate methods join them into trees, and the relation
 * methods attach those trees to homework, submits or papers. Transfer progress moves through
 * numeric state fields and StFileTrans entries, and grading results leave through Transaction
 * build calls once the lock is released.
 */
package com.ralvitec.packet;

import android.graphics.Bitmap;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MyHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds the home news and home notice data. The inner classes are non-static, so the static
 * methods create a throwaway DbInterface to construct them.
 *
 * Holds the record types for papers, cards, homework and answers, plus helpers that fill them and
 * link them into the shared lists in Transaction. Homework data is changed under
 * Transaction.homeworkLock, and paper data under Transaction.myquestionPaperLock.
 *
 * Holds the in-memory records for homework, question cards and answer cards. The nested classes
 * are non-static, so creating one needs an enclosing DbInterface instance, which is why the code
 * below writes (new DbInterface()).new ...
 *
 * Data holders for a question paper, its answer-sheet template and one user's answers, plus
 * helpers that build and update the answer tree. The template runs card page > line > item >
 * select. The answers run answer card > answer line > answer item > answer select, each linked to
 * the template by the card IDs.
 *
 * Nested non-static classes: creating one needs an enclosing DbInterface instance.
 *
 * Holds the answer-card record types along with the statistics and auto-correction routines that
 * work on them.
 *
 * Every nested type here is a non-static inner class. Each one can only be created through a
 * DbInterface instance, as db.new DbHomework(), and it keeps a reference to that instance.
 */
public class DbInterface {

	// 学生答题卡
	/* 作业答题卡 */
	/**
	 * One page of a user's homework answer. After linking, questionAnserLineList is ordered by
	 * begLineNO.
	 *
	 * One page of one student's answers to a homework. generateHomeworkAnswerCardWithoutLock keeps
	 * its answer list ordered by answerType and its line list ordered by begLineNO.
	 *
	 * Both lists start empty, never null. A submit's answer cards are matched by pageNO.
	 */
	public class DbHomeworkAnswerCard
	{
		/**
		 * homeworkID and userID are what relationHomeworkSubmitAnswerCard uses to place this page.
		 * It finds the homework by homeworkID, then the submit by userID within it, and drops the
		 * page without notice when either lookup fails.
		 */
		public long homeworkID; //作业ID
		public long userID; //学生ID
		//多媒体答案ID
		//作业答案ID
		// 作业卡对应的作答记录ID
		public long questionAnswerID;					// 当前正确作答卡 ID
		//作业答案所在的试卷页码
		// 作答纸张页码
		public int pageNO;								// 当前正确作答页数
		// 0: 初始状态, 1:已评分, 2:个人已改, 3:批改中，即集体批改中的一种状态(因为没有进行批改处理操作)。
		//批改状态(0:未批改,1:批改中,2:已完成)
		//批改的状态
		public int correctState;						// 整卡批改状态 (1) 已批改 (0) 未批改
		// 0: 初始状态, 1:表示有内容, 222:结束。
		//是否有该题的答案
		//答案数据的类型 1:F 2:R 4:M
		public int hasQuestionAnswer;					// 是(1)/否(0) 有经本人作答的答题卡
		// 0: 初始状态, 2:设置批改成绩成功, 3:设置批改失败。
		//上传状态(0:未上传,1:上传中,2:已完成)
		//本页数据上传状态
		public int uploadDataState;						// 是(1)/否(0) 答题卡数据已上传
		//文件传输状态(0:未传输,1:传输中,2:已完成,3:传输失败)
		//本页文件上传状态
		public int uploadFileState;						// 是(1)/否(0) 答题卡文件 已上传
		
		/**
		 * Entries are not unique by answerType. addDbHomeworkAnswerCard appends one record per
		 * call, so two rows of type 2 for the same questionAnswerID leave two type-2 records. Code
		 * that scans for a type, such as generateHomeworkAnswerCardWithoutLock, takes the first
		 * match.
		 */
		public ArrayList<DbQuestionAnswer> questionAnswerList; // 作答卡图片列表
		public ArrayList<DbQuestionAnswerLine> questionAnserLineList; // 作答卡行列表
		
		public DbHomeworkAnswerCard()
		{
			homeworkID=0;
			userID = 0L;
			// A questionAnswerID of 0 marks a page built locally by
			// generateHomeworkAnswerCardWithoutLock. setCommitHomeworkSubmitDataState replaces it
			// with the server's ID once the data upload reports state 2, and copies that ID into
			// every record, line, item and select below the card.
			questionAnswerID = 0;						// 当前正确作答卡 ID
			pageNO = 0;									// 当前正确作答页数
			// addDbHomeworkAnswerCard and addCorrectDbHomeworkAnswerCard raise correctState from 0
			// to 1 when a type 3 record arrives and leave any other value alone. A different
			// starting value would stop that change.
			correctState = 0;							// 整卡批改状态 (1) 已批改 (0) 未批改
			//0:没有多媒体解析, 1:有多媒体解析
			hasQuestionAnswer = 0;						// 是(1)/否(0) 有经本人作答的答题卡
			//上传状态
			uploadDataState = 0;						// 是(1)/否(0) 答题卡数据已上传
			uploadFileState = 0;						// 是(1)/否(0) 答题卡文件 已上传
			
			questionAnswerList = new ArrayList<DbQuestionAnswer>();
			questionAnserLineList = new ArrayList<DbQuestionAnswerLine>();
		} //DbHomeworkAnswerCard()
	}

	/* 学生作业提交数据 */
	/**
	 * After relationHomeworkSubmitAnswerCard, answerCardList is ordered by pageNO.
	 *
	 * One student's submission to a homework. answerCardList holds one card per page, kept in
	 * ascending pageNO order by generateHomeworkAnswerCardWithoutLock.
	 *
	 * One student's submission. state 2 means every expected item has a mark, and the counting
	 * methods set it back to 1 when that stops being true.
	 */
	public class DbHomeworkSubmit		// 用户作业提交状态
	{
		/**
		 * homeworkID and userID are the keys the rest of the file relies on.
		 * DbHomework.hashHomeworkSubmit maps userID to this record, and every card-linking method
		 * finds the submit through the card's userID inside the homework.
		 */
		public long homeworkID; //作业ID
		public long userID; //学生ID
		// 作答人姓名
		public String userName; //学生姓名
		// 学号
		public String studentID; //学生学号
		/**
		 * The counting methods overwrite score with the sum of the item scores of every graded
		 * item (isCorrect not 0) across all pages. They compare it with != against the stored
		 * float and report the submit only when it changed or its state moved.
		 */
		public float score; //学生得分
		//0(未提交),1(已提交),2(已批改)
		//作业提交的状态
		public int state;							// (0) 未提交 (1) 已提交 (2) 已完成
		//作业提交时间
		public String submitTime;					// 提交时间
		// 2:已经获取
		//获取题答图状态(0:未获取,1:获取中,2:已完成)
		//作业答案卡的获取状态
		public int getAnswerCardState; // 0：初始状态，即还未调用下载作业答案卡接口；1：正在调用下载作业答案卡结果；2：已调用下载作业答案卡结果；3：调用下载作业答案卡失败；
		//提交批改状态(0:不允许,1:允许,2:提交中,3:已提交)
		//给当前提交作业设置得分的状态
		public int setSubmitScoreState; // 0：初始状态，即还未调用设置作业分数和评语接口；1：正在调用设置作业分数和评语结果；2：已调用设置作业分数和评语结果；3：调用设置作业分数和评语失败；
		//批改状态(0:未批改,1:批改中,2:已批改)
		//当前学生作业是否已经批改
		public int isHasCorrected; //已调用下载作业答案卡结果时检测答案卡是否含有内容或已经被个人批改
		
		// 已调用下载作业答案卡结果后检测的处理结果，即已经提交结果的小题项数
		//已提交批改的小题数
		//已经提交的答题项数
		public int alreadySubmitItems;   			// 已作的项目数(包括系统自动批改项)
		// 已调用下载作业答案卡结果后检测的处理结果，即已经批改结果的小题项数
		//已完成批改的小题数
		//已经批改的答题项数
		public int alreadyCorrectItems;				// 已批的项目数(包括系统自动批改项)
		
		// 用户作业内容
		public ArrayList<DbHomeworkAnswerCard> answerCardList; // 作业答题卡列表
		
		public DbHomeworkSubmit()
		{
			// A submit built here starts with state 0 and no answer cards.
			// generateHomeworkAnswerCardWithoutLock still fills such a submit, because it refuses
			// only when state is 2 or more.
			homeworkID = 0;
			userID = 0;
			userName = "";
			studentID = "";
			score = 0f;
			//0:正在提交, 1:提交完成, 2:已经批改
			state = 0;							// (0) 未提交 (1) 已提交 (2) 已完成
			submitTime = "";					// 提交时间
			getAnswerCardState = 0;
			setSubmitScoreState = 0;
			isHasCorrected = 0;					// 是否有批改
			
			alreadySubmitItems = 0;   			// 已作的项目数(包括系统自动批改项)
			alreadyCorrectItems = 0;			// 已批的项目数(包括系统自动批改项)
			
			// 用户作业内容
			answerCardList = new ArrayList<DbHomeworkAnswerCard>();
		} //DbHomeworkSubmit()
	}

	/* 作业题目 */
	//DbQuestionItem表示试卷的一个答题项(如一个选择题)
	// 试题明细项
	public class DbQuestionItem {
		//主键ID
		// 题目明细ID
		public long questionItemID; //答题项ID
		/**
		 * questionID and rootQuestionID are copied into class-total rows. For subjective items,
		 * questionID together with questionItemID forms the element ids in the HTML answer that
		 * autoCorrectQuestionItem builds.
		 */
		public long questionID; //题目ID
		public long rootQuestionID; //根题目ID
		//标准
		// 答案项类型(1)单选(2)多选(3)判断(4)填空(5)解答
		public int itemType; //题目的类型 1:选择题 2:判断题
		// 答题项顺序号(1-N)
		public int itemSeq; //题目在本试卷中题目序号
		// 题目满分
		public float fullScore; //当前题目的满分
		// 参考答案
		public String standardAnswer; //当前题目的标准答案
		/**
		 * addDbQuestionPaperItem fills this array. For itemType 1 each listed option n sets slot
		 * n-1 to 1, so "2,4" sets slots 1 and 3. For itemType 2 slot 0 holds 1 for a standard
		 * answer of "1" and 2 for "0".
		 */
		public int[] selectAnswer; // 客观题选择题 正确项 第N项 为1 表示正确(非选择项填0)
		/**
		 * Only addDbQuestionPaperItem sets this to 1, and only after it has parsed a usable
		 * standard answer. The auto-correction methods grade an objective item only when it is 1
		 * and standardAnswer is not null.
		 */
		public int hasStandAnswer; // 是否有标准答案
		// 学生作答统计 应交
		public int shouldSubmitstudents; //应该提交的学生数
		// 学生作答统计 已交
		public int alreadySubmitStudents; //已经提交的学生数
		// 学生作答统计 已批改
		public int alreadyCorrectedStudents; //已经批改的学生数
		/**
		 * Starts at 0. autoCorrectQuestionItem fills it with the page of the first answer card on
		 * which an item of this itemSeq is met, and later cards do not change it.
		 */
		public int pageNO; // 当前页数

		public DbQuestionItem() {
			this.questionItemID = 0;
			this.questionID = 0;
			this.rootQuestionID = 0;
			this.itemType = 0;
			this.itemSeq = 0;
			this.fullScore = 0;
			this.standardAnswer = "";
			// The selectAnswer array always has 26 slots, whatever DbHomework.maxItemSelects
			// holds. Valid indexes are 0 to 25, and any other index throws
			// ArrayIndexOutOfBoundsException.
			// Fixed at 26 slots, one per option position.
			this.selectAnswer = new int[26];
			// caculateCorrectQuestionItemStudents resets these three counters and refills them
			// from the submits. caculateCorrectQuestionItemStudentsWithCorrected resets only
			// alreadyCorrectedStudents.
			this.shouldSubmitstudents = 0;
			this.alreadySubmitStudents = 0;
			this.alreadyCorrectedStudents = 0;
			this.pageNO = 0;
		}

	}

	/* 题目得分统计 */
	public class DbHomeworkItemClassTotal {
		/**
		 * One row of per-item class statistics. The class-total methods create one row per item
		 * sequence and read row itemSeq-1 for an answer item, so the list index and the item
		 * sequence must stay aligned. Example: itemSeq 3 always updates the row at index 2.
		 */
		public long homeworkID;
		public long classID;
		public String className;
		public long questionItemID;
		public long questionID;
		public long rootQuestionID;
		public int itemType;
		public int itemSeq;
		public float fullScore;
		/**
		 * During accumulation minScore uses -1 to mean that nothing has been seen yet. A row that
		 * ends with no graded answers has minScore set to 0 rather than left at -1.
		 */
		public float maxScore;
		public float minScore;
		public float averageScore;
		/**
		 * countScore is the running sum of graded item scores. averageScore and scoreRate come
		 * from dividing it by the number of graded answers, correctUsers + errorUsers + halfUsers.
		 */
		public float countScore;
		/**
		 * correctUsers, errorUsers and halfUsers count graded answers whose isCorrect is 1, 2 and
		 * 3. An answer with any other isCorrect value adds nothing to the row, neither score nor
		 * count.
		 */
		public int correctUsers;
		public int errorUsers;
		public int halfUsers;
		public float scoreRate;
		public float lossRate;
		public int fullScoreStudents;
		public int zeroScoreStudents;
		public float fullScoreRate;
		public float zeroScoreRate;
		/**
		 * A student who marks two options on one item adds to two of these counters. Their sum can
		 * therefore exceed the number of graded answers, and it is no head count of students.
		 */
		public int aStudents;
		public int bStudents;
		public int cStudents;
		public int dStudents;
		public int eStudents;
		public int fStudents;
		public int gStudents;

		public DbHomeworkItemClassTotal() {
			this.homeworkID = 0;
			this.classID = 0;
			this.className = "";
			this.questionItemID = 0;
			this.questionID = 0;
			this.rootQuestionID = 0;
			this.itemType = 0;
			this.itemSeq = 0;
			this.fullScore = 0;
			this.maxScore = 0;
			this.minScore = 0;
			this.averageScore = 0;
			this.countScore = 0;
			this.correctUsers = 0;
			this.errorUsers = 0;
			this.halfUsers = 0;
			this.scoreRate = 0;
			this.lossRate = 0;
			this.fullScoreStudents = 0;
			this.zeroScoreStudents = 0;
			this.fullScoreRate = 0;
			this.zeroScoreRate = 0;
			this.aStudents = 0;
			this.bStudents = 0;
			this.cStudents = 0;
			this.dStudents = 0;
			this.eStudents = 0;
			this.fStudents = 0;
			this.gStudents = 0;
		}

	}

	/* 作业 */
	public class DbHomework {

		/**
		 * The same type serves two lists: Transaction.homeworkList under homeworkLock on the
		 * student side, and Transaction.correctHomeworkList under correctHomeworkLock on the
		 * correcting side. The statistics, run-once flags and item tables below are set by the
		 * correcting-side methods.
		 */
		public long homeworkID;
		public String homeworkName;
		public long questionCardID;
		public long questionPaperID;
		public String questionPaperName;
		public long courseID;
		public String courseName;
		public long classID;
		public String className;
		public long teacherID;
		public String teacherName;
		public String assignmentTime;
		/**
		 * fullScore is compared with == against each corrected submit's score to count full-score
		 * students. It is also the divisor in the class score rate: three corrected submits
		 * totalling 15 with fullScore 10 give 100*15/(3*10) = 50.
		 */
		public float fullScore;
		/**
		 * Stored as given. caculateQuestionCardInfo builds card pages from DbQuestionCard.pages,
		 * not from this field.
		 */
		public int pages;
		/**
		 * The class-total methods raise this to 2 once the number of submits in state 2 equals
		 * shouldSubmitstudents, and they send a transaction for the change. addCorrectHomework
		 * overwrites it with the server's value on each upsert.
		 */
		public int correctState;
		public String remark;

		/**
		 * The methods here use one convention for these fields: 0 not started, 1 request running,
		 * 2 done, 3 failed. getCorrectHomeworkInfo starts a request only from 0 or 3, and
		 * checkCorrectHomeworkAllInfoDownloadState first treats any value of 2 or more as
		 * finished.
		 */
		public int getSubmitState; // 获取提交状态
		public int getQuestionCardState; // 获取作业答题卡状态
		public int getAnswerCardState; // 获取学生作答卡状态
		public int getQuestionItemState; // 获取题目状态
		public int getQuestionItemClassTotalState;
		public int setQuestionItemClassTotalState;

		/**
		 * caculateCorrectQuestionItemStudents copies this into every DbQuestionItem. The
		 * class-total methods compare it with the count of submits in state 2 to decide that
		 * correcting is complete.
		 */
		public int shouldSubmitstudents;
		public int alreadySubmitStudents;
		public int alreadyCorrectedStudents;
		public float maxScore;
		public float minScore;
		public float averageScore;
		public float scoreRate; // 得分率
		public float lossRate; // 丢分率
		public int fullScoreStudents; // 满分人数
		public int zeroScoreStudents; // 零分人数
		public float fullScoreRate; // 满分率
		public float zeroScoreRate; // 零分率
		/**
		 * Only grows. The class-total methods raise it to the largest selectSeq met on itemType 1
		 * answers, and neither refreshCorrectHomeworkInfo nor any other method here lowers it.
		 */
		public int maxItemSelects; // 最大选项数
		/**
		 * relationHomeworkQuestionPaperItem sets this to the size of the item list. A submit
		 * counts as fully corrected only when its answer items number exactly this many, and
		 * parseQuestionItemClassTotalWithoutLock sizes the class-total list to it.
		 */
		public int maxQuestionItem; // 最大题目数
		/**
		 * These three run-once flags stop autoCorrectQuestionItem,
		 * parseQuestionItemClassTotalWithoutLock and caculateCorrectQuestionItemStudents from
		 * redoing their work. refreshCorrectHomeworkInfo clears all three so that the next pass
		 * recomputes.
		 */
		public int isAutoCorrectQuestionItem; // 是否已做客观题批改
		public int isParseItemTotal; // 是否已做班级题目统计解析
		public int caculateQuestionItemFlags; // 是否已做批阅题目批改计算分析

		/**
		 * Starts null. relationHomeworkQuestionPaperItem replaces it with the caller's list rather
		 * than copying it. The counting methods iterate it directly, so it must be set before they
		 * run.
		 */
		public ArrayList<DbQuestionItem> questionItemList;
		/**
		 * Keyed by itemSeq, not by questionItemID. When two items share an itemSeq, only the one
		 * put last stays reachable here.
		 */
		public Hashtable<Integer, DbQuestionItem> hashQuestionItem;
		public DbQuestionCard questionCard;
		/**
		 * homeworkSubmitList and hashHomeworkSubmit hold the same submits: the list gives ordered
		 * iteration and the hash gives lookup by userID. The add methods insert into both, so
		 * removing from one without the other breaks lookups.
		 */
		public ArrayList<DbHomeworkSubmit> homeworkSubmitList;
		public Hashtable<Long, DbHomeworkSubmit> hashHomeworkSubmit;
		public ArrayList<DbHomeworkItemClassTotal> itemClassTotalList; // 作业题目班级统计列表
		/**
		 * A staging slot on the correcting side. relationCorrectHomeworkSubmitAnswerCard parks
		 * cards here when the submits are not loaded yet.
		 * relationDbHomeworkSubmitQuestionAnswerCard later moves them into their submits and sets
		 * the field back to null.
		 */
		public ArrayList<DbHomeworkAnswerCard> answerCardList;

		public DbHomework() {
			this.homeworkID = 0L;
			this.homeworkName = "";
			this.questionCardID = 0L;
			this.questionPaperID = 0L;
			this.questionPaperName = "";
			this.courseID = 0L;
			this.courseName = "";
			this.classID = 0L;
			this.className = "";
			this.teacherID = 0L;
			this.teacherName = "";
			this.assignmentTime = "";
			this.fullScore = 0f;
			this.pages = 0;
			this.correctState = 0;
			this.remark = "";
			this.getSubmitState = 0;
			this.getQuestionCardState = 0;
			this.getAnswerCardState = 0;
			this.getQuestionItemState = 0;
			this.getQuestionItemClassTotalState = 0;
			this.setQuestionItemClassTotalState = 0;

			this.shouldSubmitstudents = 0;
			this.alreadySubmitStudents = 0;
			this.alreadyCorrectedStudents = 0;
			this.maxScore = 0f;
			this.minScore = 0f;
			this.averageScore = 0f;
			this.scoreRate = 0;
			this.lossRate = 0;
			this.fullScoreStudents = 0;
			this.zeroScoreStudents = 0;
			this.fullScoreRate = 0;
			this.zeroScoreRate = 0;
			this.maxItemSelects = 0;
			this.maxQuestionItem = 0;
			this.isAutoCorrectQuestionItem = 0;
			this.isParseItemTotal = 0;
			this.caculateQuestionItemFlags = 0;

			this.questionItemList = null;
			this.hashQuestionItem = new Hashtable<Integer, DbQuestionItem>();
			this.questionCard = null;
			this.homeworkSubmitList = new ArrayList<DbHomeworkSubmit>();
			this.hashHomeworkSubmit = new Hashtable<Long, DbHomeworkSubmit>();
			this.itemClassTotalList = new ArrayList<DbHomeworkItemClassTotal>();
			this.answerCardList = null;
		}
	}

	/*
	 * 试卷答题卡
	 */
	/**
	 * Found by questionAnswerID. questionAnswerList is ordered by answerType and
	 * questionAnserLineList by begLineNO.
	 *
	 * One page of a paper answered by one user; questionAnswerID is 0 until the data upload
	 * succeeds.
	 */
	public class DbQuestionPaperAnswerCard {
		/**
		 * userID is the answering user. generateQuestionPaperAnswerCardWithoutLock fills it from
		 * NetInterface.userID, and addDbQuestionPaperAnswerCard takes it from the reply row's
		 * answerUserID.
		 */
		public long questionPaperID;
		public long userID; //答卷人
		public long questionAnswerID;
		public int pageNO;
		/**
		 * checkUploadQuestionPaperAnswerState reports the page as still uploading while
		 * uploadDataState is 1 and as failed when it is 3. uploadFileState becomes 1 when
		 * setUploadQuestionPaperAnswerDataState accepts the data and 2 once no file remains
		 * pending.
		 */
		public int uploadDataState; //上传状态(0:未上传,1:上传中,2:已完成)
		public int uploadFileState; //文件传输状态(0:未传输,1:传输中,2:已完成,3:传输失败)
		public ArrayList<DbQuestionAnswer> questionAnswerList;
		public ArrayList<DbQuestionAnswerLine> questionAnserLineList;

		public DbQuestionPaperAnswerCard() {
			this.questionPaperID = 0;
			this.userID = 0;
			this.questionAnswerID = 0;
			this.pageNO = 0;
			this.uploadDataState = 0;
			this.uploadFileState = 0;
			this.questionAnswerList = new ArrayList<DbQuestionAnswer>();
			this.questionAnserLineList = new ArrayList<DbQuestionAnswerLine>();
		} //DbQuestionPaperAnswerCard()
	}

	/* 试卷 */
	public class DbQuestionPaper {
		/**
		 * Lives in Transaction.myquestionPaperList, newest createTime first, and is changed under
		 * myquestionPaperLock. questionCardID is the key that relationQuestionCardQuestionPaper
		 * uses to attach the template.
		 */
		public long questionPaperID;
		public String questionPaperName;
		public long questionCardID;
		public long courseID;
		public String courseName;
		public long gradeID;
		public String gradeName;
		public long userID; //创建人
		public String setName; //创建姓名
		public String createTime;
		public int pages; //总页数
		//(0:不支持,1:支持)
		public int supportState; // 0：初始状态，即还未调用准备试卷答案卡接口；1：直接答题；2：拍照批改；3：直接答题+拍照批改
		//获取题目状态(0:未获取,1:获取中,2:已完成)
		public int getQuestionCardState; // 0：初始状态，即还未调用准备模板接口；1：正在调用准备模板结果；2：已调用准备模板结果；3：调用准备模板失败；
		//获取题答图状态(0:未获取,1:获取中,2:已完成)
		public int getAnswerCardState; // 0：初始状态，即还未调用准备试卷答案卡接口；1：正在调用准备试卷答案卡结果；2：已调用准备试卷答案卡结果；3：调用准备试卷答案卡失败；
		/**
		 * questionCard starts as null while answerCardList starts empty, so only questionCard
		 * needs a null check.
		 *
		 * Starts null. checkQuestionPaperAnswerCardCanUploadAnswer refuses uploads until it is set
		 * and getQuestionCardState is 2.
		 */
		public DbQuestionCard questionCard; // 答题卡册
		/**
		 * relationQuestionPaperAnswerCard and generateQuestionPaperAnswerCardWithoutLock keep this
		 * in ascending pageNO order. Page lookups return the first card with a matching pageNO.
		 */
		public ArrayList<DbQuestionPaperAnswerCard> answerCardList; // 答题卡列表

		public DbQuestionPaper() {
			this.questionPaperID = 0;
			this.questionPaperName = "";
			this.questionCardID = 0;
			this.courseID = 0;
			this.courseName = "";
			this.gradeID = 0;
			this.gradeName = "";
			this.userID = 0;
			this.setName = "";
			this.createTime = "";
			this.pages = 0;
			this.supportState = 0;
			this.getQuestionCardState = 0;
			this.getAnswerCardState = 0;
			this.questionCard = null;
			this.answerCardList = new ArrayList<DbQuestionPaperAnswerCard>();
		} //DbQuestionPaper()
	}

	/* 答题卡选项 */
	// 模板选择项信息
	public class DbQuestionCardSelect {
		/**
		 * A template option mark. caculateQuestionCardInfo attaches it to its item through
		 * questionCardItemID and drops it when no item with that ID was attached to a line.
		 */
		public long questionCardSelectID;
		public long questionCardItemID;
		public long questionCardID;
		public long questionSelectID; // 1.对选项
		/**
		 * The generate methods copy areaCenterX and areaCenterY into the matching answer select's
		 * real centre each time they run, replacing any earlier values.
		 */
		public int areaCenterX;
		public int areaCenterY;
		public int selectSeq;

		public DbQuestionCardSelect() {
			this.questionCardSelectID = 0;
			this.questionCardItemID = 0;
			this.questionCardID = 0;
			this.questionSelectID = 0;
			this.areaCenterX = 0;
			this.areaCenterY = 0;
			this.selectSeq = 0;
		}
	}

	/* 答题卡题目 */
	// 模板信息项(小题或填空)
	public class DbQuestionCardItem {
		/**
		 * caculateQuestionCardInfo links the item to its line through questionCardLineID. itemSeq
		 * orders the items within the line and becomes the answer item's itemSeq, which in turn
		 * keys DbHomework.hashQuestionItem.
		 */
		public long questionCardItemID;
		public long questionCardLineID;
		public long questionCardID;
		public long questionItemID; // 1.对小题；？。对填空
		/**
		 * The generate methods copy this rectangle into the answer item's realArea fields. The
		 * subjective-answer HTML in autoCorrectQuestionItem takes its horizontal offset and width
		 * from those copies.
		 */
		public int areaLeft;
		public int areaTop;
		public int areaWidth;
		public int areaHeight;
		public int itemSeq;
		public ArrayList<DbQuestionCardSelect> questionCardSelectList;

		public DbQuestionCardItem() {
			this.questionCardItemID = 0;
			this.questionCardLineID = 0;
			this.questionCardID = 0;
			this.questionItemID = 0;
			this.areaLeft = 0;
			this.areaTop = 0;
			this.areaWidth = 0;
			this.areaHeight = 0;
			this.itemSeq = 0;
			this.questionCardSelectList = new ArrayList<DbQuestionCardSelect>();
		}
	}

	/* 答题卡行 */
	// 模板答题区
	// 模板信息行（大题或一组填空题）
	public class DbQuestionCardLine {
		/**
		 * A template answer region on one page. questionCardID and pageNO together choose the page
		 * it joins in caculateQuestionCardInfo, and begLineNO orders it among that page's lines.
		 */
		public long questionCardLineID;
		public long questionCardID;

		public int itemType; // 1：大题；2：一组填空题；

		public int pageNO;
		public int begLineNO;
		public int endLineNO;

		public int areaLeft;
		public int areaTop;
		public int areaWidth;
		public int areaHeight;

		public ArrayList<DbQuestionCardItem> questionCardItemList;

		public DbQuestionCardLine() {
			this.questionCardLineID = 0;
			this.questionCardID = 0;
			this.itemType = 0;
			this.pageNO = 0;
			this.begLineNO = 0;
			this.endLineNO = 0;

			this.areaLeft = 0;
			this.areaTop = 0;
			this.areaWidth = 0;
			this.areaHeight = 0;
			this.questionCardItemList = new ArrayList<DbQuestionCardItem>();
		}
	}

	/* 答题卡页 */
	public class DbQuestionCardPage {
		/**
		 * pageNO runs from 1 to the card's pages value, because caculateQuestionCardInfo creates
		 * exactly that range. A line whose pageNO falls outside it is attached to no page.
		 */
		public int pageNO;
		/**
		 * answerLines is a separate count. It is not derived from questionCardLineList.size(), and
		 * the two can differ.
		 *
		 * Set by caculateQuestionCardInfo to the number of lines that matched this page.
		 */
		public int answerLines; //总行数
		/**
		 * generateHomeworkAnswerCardWithoutLock and generateQuestionPaperAnswerCardWithoutLock
		 * walk this list to build or refresh one answer line per template line.
		 */
		public ArrayList<DbQuestionCardLine> questionCardLineList;

		public DbQuestionCardPage() {
			this.pageNO = 0;
			this.answerLines = 0;
			this.questionCardLineList = new ArrayList<DbQuestionCardLine>();
		}
	}

	/* 答题卡 */
	// 模板
	public class DbQuestionCard { //与DbHomework中的questionCardID绑定
		//试卷ID
		public long questionCardID; //题卡ID
		// 1：试卷原题；2：完整卡（带有选择题和答题卡区）；3：简单卡（只有答题卡区）
		//答题卡类型
		public int cardType; //类型
		/**
		 * questionCardID is the join key for homework, papers and template lines. The relation
		 * methods hand the same card object to every homework or paper with this ID, so those
		 * records share one card.
		 */
		public long questionPaperID; //试卷ID
		public String questionPaperName; //试卷名称
		//试卷的总页数
		public int pages; //题卡页数
		//试卷的存储文件
		public String saveFile; //保存本地文件路径名称
		//试卷文件的大小
		public long fileSize; //文件大小
		//试卷文件的校验值
		public String checkSum; //二进制数据校验值
		/**
		 * questionCardPageList starts empty. The pages field is not derived from its size.
		 *
		 * Filled by caculateQuestionCardInfo with pages 1 to pages, in that order.
		 */
		public ArrayList<DbQuestionCardPage> questionCardPageList;

		public DbQuestionCard() {
			this.questionCardID = 0;
			this.cardType = 0;
			this.questionPaperID = 0;
			this.questionPaperName = "";
			this.pages = 0;
			this.saveFile = "";
			this.fileSize = 0;
			this.checkSum = "";
			this.questionCardPageList = new ArrayList<DbQuestionCardPage>();
		}
	}

	// 学生试题作答明细
	/* 答案选项 */
	/**
	 * Answer-side copy of a question card selection. isSelected starts at 0 when generated.
	 *
	 * All fields start at 0. questionAnswerID is overwritten by setCommitHomeworkSubmitDataState
	 * once the page is accepted.
	 *
	 * One option of an answer item. Only options with isSelected 1 are tallied, and selectSeq
	 * picks the tally, so 1 to 7 map to the a to g counters of the matching item total.
	 */
	public class DbQuestionAnswerSelect
	{
		//作业答案第X页的作业答案选择分支ID
		public long questionCardSelectID;	// 题目答题卡明细ID //
		//作业答案第X页的作业答案答题项ID
		public long questionCardItemID;		// 答案明细ID //
		//作业答案第X页的作业答案行ID(当前行的ID)
		public long questionCardLineID;		// 答案行ID //
		//作业答案第X页的作业答案ID(当前作业答案ID)
		public long questionAnswerID;		// 答题明细ID//
		//作业答案第X页的选择分支区域的中心点X坐标
		public int realAreaCenterX;			// 实际选框中心点X
		//作业答案第X页的选择分支区域的中心点Y坐标
		public int realAreaCenterY;			// 实际选框中心点Y
		//作业答案第X页的选择分支区域是否被选择
		public int isSelected;				// 是否被选择 (1) 已选择 (0)未选择
		//作业答案第X页的选择分支序号(等于答案的序号)
		//序列
		public int selectSeq;				// 顺序号(1-N)
		
		public DbQuestionAnswerSelect()
		{
			questionCardSelectID = 0;		
			questionCardItemID = 0;		
			questionCardLineID = 0;		
			questionAnswerID = 0;		
			realAreaCenterX = 0;		
			realAreaCenterY = 0;		
			isSelected = 0;				
			selectSeq = 0;
		} //DbQuestionAnswerSelect()
	}

	/* 作答项 */
	public class DbQuestionAnswerItem {
		/**
		 * questionCardItemID together with questionAnswerID identifies the item when
		 * caculateQuestionAnswerInfo links selects to it. itemSeq is the key into
		 * DbHomework.hashQuestionItem and picks row itemSeq-1 of itemClassTotalList.
		 */
		public long questionCardItemID;
		public long questionCardLineID;
		public long questionAnswerID;
		public int realAreaLeft;
		public int realAreaTop;
		public int realAreaWidth;
		public int realAreaHeight;
		/**
		 * 0 means not graded yet. The class-total methods treat 1 right, 2 wrong and 3 partly
		 * right as graded answers, while the submit recount adds the score of any nonzero value to
		 * the submit total.
		 */
		public int isCorrect;
		public float score;
		public int itemSeq; // 题目在答题卡中的顺序
		public int bmpAreaLeft;
		public int bmpAreaTop;
		public int bmpAreaWidth;
		public int bmpAreaHeight;
		public int isLoadBmp;
		/**
		 * Auto-correction sets isNewCorrect and isNewScore to 1 whenever it changes a grade. The
		 * changed items are then passed to buildCorrectQuestionItemStudentAnswerTransaction.
		 */
		public int isNewCorrect;
		public int isNewScore;
		public Bitmap bmp;
		public int isSelected; // 是否选中
		/**
		 * Once this is 1, autoCorrectQuestionItem keeps studentAnswer as it is on later passes
		 * instead of rebuilding it from the selects.
		 */
		public int isCaculateStudentAnswer; // 是否计算学生答案
		/**
		 * Null until computed. For itemType 1 it becomes the selected selectSeq values joined by
		 * commas in list order, for itemType 2 it becomes "1" or "0", and for any other type it
		 * becomes an HTML fragment that crops the page image.
		 */
		public String studentAnswer; // 学生答案

		/**
		 * Back reference that autoCorrectQuestionItem sets to the submit owning this item. It
		 * stays null for items that pass has not reached.
		 */
		public DbHomeworkSubmit homeworkSubmit;
		public ArrayList<DbQuestionAnswerSelect> questionAnserSelectList;

		public DbQuestionAnswerItem() {
			this.questionCardItemID = 0;
			this.questionCardLineID = 0;
			this.questionAnswerID = 0;
			this.realAreaLeft = 0;
			this.realAreaTop = 0;
			this.realAreaWidth = 0;
			this.realAreaHeight = 0;
			this.isCorrect = 0;
			this.score = 0;
			this.itemSeq = 0; // 题目在答题卡中的顺序
			this.bmpAreaLeft = 0;
			this.bmpAreaTop = 0;
			this.bmpAreaWidth = 0;
			this.bmpAreaHeight = 0;
			this.isLoadBmp = 0;
			this.bmp = null;
			this.isNewCorrect = 0;
			this.isNewScore = 0;
			this.isSelected = 0; // 是否选中
			this.isCaculateStudentAnswer = 0;
			this.studentAnswer = null;
			this.homeworkSubmit = null;

			this.questionAnserSelectList = new ArrayList<DbQuestionAnswerSelect>();

		}
	}

	// 学生试题批改项
	/* 作答行 */
	/**
	 * One answer line on a page. After linking, questionAnserItemList is ordered by itemSeq.
	 *
	 * Answer-side copy of a question card line. Its real area is copied from the card line's area
	 * each time the card is generated.
	 *
	 * Answer-side copy of a DbQuestionCardLine; the real area fields are copied from the card
	 * line's area.
	 *
	 * A line of answer items on a card. itemType 1 allows up to seven tallied options and itemType
	 * 2 only two, and the line's itemType decides this for every item in it.
	 */
	public class DbQuestionAnswerLine
	{
		//作业答案行ID
		public long questionCardLineID;		// 答案行ID //
		//作业答案第X页的试卷ID(当前页的试卷ID)
		public long questionCardID;			// 答题卡ID //
		//作业答案第X页的作业答案ID(当前页的作业答案ID)
		public long questionAnswerID;		// 答题明细ID//
		//答题项的类型 1:选择题 2:判断题
		public int itemType;				// 答案项类型(1)单选(2)多选(3)判断(4)填空(5)解答
		//作业答案第X页的试卷页码(当前页的试卷页码)
		public int pageNO;					// 大题所在页(1-N)
		//作业答案第X页的答题区域的开始行
		public int begLineNO;				// 开始行号(1-N)
		//作业答案第X页的答题区域的结束行
		public int endLineNO;				// 结束行号(1-N)
		//作业答案第X页的答题区域的Left坐标
		public int realAreaLeft;			// 实际选框左边
		//作业答案第X页的答题区域的Top坐标
		public int realAreaTop;				// 实际选框顶边
		//作业答案第X页的答题区域的Width
		public int realAreaWidth;			// 实际选框宽度
		//作业答案第X页的答题区域的Height
		public int realAreaHeight;			// 实际选框高度

		/**
		 * Created empty by the constructor, so it is not null after construction.
		 *
		 * Starts empty, never null, so callers can iterate it without checks.
		 *
		 * Walked by the counting methods, where every entry counts toward a submit's item total.
		 *
		 * questionAnserItemList starts empty, not null.
		 */
		public ArrayList<DbQuestionAnswerItem> questionAnserItemList;	// 题目批改项明细
		
		public DbQuestionAnswerLine()
		{
			questionCardLineID = 0;		
			questionCardID = 0;			
			questionAnswerID = 0;		
			itemType = 0;				
			pageNO = 0;					
			begLineNO = 0;				
			endLineNO = 0;				
			realAreaLeft = 0;			
			realAreaTop = 0;				
			realAreaWidth = 0;			
			realAreaHeight = 0;			

			questionAnserItemList = new ArrayList<DbQuestionAnswerItem>();
		} //DbQuestionAnswerLine()
	}

	// 学生作答答题卡
	/* 作答图片 */
	/**
	 * One media answer record on an answer card page. Each generated card carries exactly one
	 * record of answerType 1 and one of answerType 2.
	 *
	 * answerType selects which file ID setCommitHomeworkSubmitDataState assigns to saveFile. Only
	 * types 1 and 2 are uploaded.
	 */
	public class DbQuestionAnswer
	{
		//作业答案ID
		public long questionAnswerID;		// 答题卡ID
		//试卷ID
		public long questionCardID;			// 答题卡定义ID //
		//作业答案所在的试卷页码
		public int pageNO;					// 答题卡页数
		//作业答案所属的学生ID
		public long answerUserID;			// 考生ID
		//答案数据来源用户ID
		public long userID;					// 用户ID
		//答案数据来源用户名称(如学生的姓名)
		// 作答人姓名
		public String userName;				// 用户姓名
		//多媒体答案类型 1:答案, 2:解析
		//题答图标区域类型(0:统计区域SELECT,1:手写答案区域HANDWRITE,2:手写批改区域CORRECT)
		//用户答案的类型 1:用户的原始手写笔迹 2:用户的局部重写笔迹 3:老师的批改笔迹
		public int answerType;				// 作答类型
		//答图/改图的最后编辑时间
		//当前用户的答案产生时间
		public String answerTime;			// 作答时间
		//答图/改图保存的文件名称
		//作业答案的保存文件名
		public String saveFile;				// 服务器存储文件名
		//答图/改图本地的文件名称
		//作业答案的本地文件名
		public String localFile;			// 本地存储文件名
		//答图/改图的文件大小
		//当前答案的大小
		public long fileSize;				// 文件大小
		//答图/改图的文件校验码
		//当前答案的校验值
		public String checkSum;				// 文件校验值
		
		// 0: 初始状态, 1:正在下载文件, 2:下载完成, 3:下载失败。
		// 0: 不需要下载, 1:需要下载, 2:完成下载, 3:下载失败
		/*文件下载阐述	0:还未下载,等待下载
		                    1:下载中
		                    2:已下载
		                    3:下载错误
		                    */
		//(0:未下载,1:下载中,2:已完成)
		//当前答案文件的下载状态
		public int downloadFileState;		// (1) 已下载图片文件 (0/null) 未下载
		// 0: 初始状态, 1:正在上传文件, 2:上传完成, 3:上传失败。
		/*文件上传阐述	0:还未上传,等待上传
		                    1:上传中
		                    2:已上传
		                    3:上传错误
		                    */
		//(0:未上传,1:上传中,2:已完成,3:上传失败)
		//答案本页上传文件的状态
		public int uploadFileState;			// 是否上传图片文件的状态 (1) 已上传 (0/null) 未上传
		// 0: 初始状态, 1:正在处理, 2:已处理, 3:结束。
		/*
		 * 事务状态:
		 * 0. 没有
		 * 1. 进行中
		 * 2. 成功
		 * 3. 失败
		 */
		//(0:未知状态,1:有更改,2:已保存到服务器,3:已设置)
		//答案本页上传事务状态
		public int transactionState;		// 是否数据已全部上传的状态 (1) 已上传 (0/null) 未上传
		// 0: 初始状态, 1:正在处理, 2:已保存分数, 221:终止, 222:结束。
		//(0:未设置,1:设置中,2:已设置)
		//设置作业答案状态
		public int setQuestionAnswerState;  // 是(1)/否(0) 有经本人作答的答题卡
		//本页答案是否已经产生笔迹图片
		public int isLoadBmp; //0：初始状态,111-成功,222-失败
		public Bitmap bmp; //当前笔迹本地缓存
		
		public DbQuestionAnswer()
		{
			questionAnswerID = 0;			// 答题卡ID
			questionCardID = 0;				// 答题卡定义ID 
			pageNO = 0;   					// 答题卡页数
			answerUserID = 0;				// 考生ID
			userID = 0;						// 用户ID
			userName = "";					// 用户姓名
			answerType = 0;					// 作答类型
			answerTime = "";				// 作答时间
			saveFile = "";					// 服务器存储文件名
			localFile = "";					// 本地存储文件名
			fileSize = 0;					// 文件大小
			checkSum = "";					// 文件校验值
			
			downloadFileState = 0;			// (1) 已下载图片文件 (0/null) 未下载
			uploadFileState = 0;			// 是否上传图片文件的状态 (1) 已上传 (0/null) 未上传
			transactionState = 0;			// 是否数据已全部上传的状态 (1) 已上传 (0/null) 未上传
			setQuestionAnswerState = 0;		// 是(1)/否(0) 有经本人作答的答题卡
			isLoadBmp = 0;					// 是(1)/否(0) 图片 已经被载入
			bmp = null;
		} //DbQuestionAnswer()
	}	

	/*
	 * 新闻
	 */
	public class DbHomenews {
		//消息ID
		public long newsID; //id
		//图片URL
		public String imgFile; //picture
		//标题
		public String title; //title
		//内容
		public String content; //content
		//WEB CONTENT
		public String url; //url
		//创建时间
		public String createTime; //time
		//保存的本地文件名
		public String saveImgFile; //saved picture file
		//0未下载，1为下载完成，2为下载失败，3为正在下载
		public int state; //status
		/**
		 * When a saved entry is read back, DownloadImgTask.loadPic fills this. If loadPic returns
		 * non-zero or leaves it null, the reader sets state back to 0 so that the image is fetched
		 * again.
		 */
		public Bitmap bmp; //Display picture object
		/**
		 * The clearNotExist methods remove entries whose value is 0. Entries built by readHomenews
		 * and readHomenotice keep the constructor's 0, so they are removed on the next cleanup
		 * unless other code raises the value.
		 */
		public int existState; //用于清除不存在的消息，0为不存在，1为存在

		public DbHomenews() {
			this.newsID = 0;
			this.imgFile = "";
			this.title = "";
			this.content = "";
			this.url = "";
			this.createTime = "";
			this.saveImgFile = "";
			this.state = 0;
			this.bmp = null;
			this.existState = 0;
		}
	}

	/* 通知 */
	public class DbNotice {
		/**
		 * saveMyDbNotice writes these fields as fourteen columns in declaration order, and
		 * readMyDbnotice maps them back by position. A new field needs a column at the same index
		 * on both sides.
		 */
		public long noticeID;
		public long sendUserID;
		public String sendUserName;
		public int noticeType;
		public String noticeTypeName;
		public int transaction;
		public long userID;
		public String userName;
		public int clientType;
		public int state;
		public String title;
		public String content;
		/**
		 * addDbNotice compares sendTime as a string to keep the list newest first, so the text
		 * must sort in the same order as the times it holds.
		 */
		public String sendTime;
		public String readTime;

		public DbNotice() {
			this.noticeID = 0;
			this.sendUserID = 0;
			this.sendUserName = "";
			this.noticeType = 0;
			this.noticeTypeName = "";
			this.transaction = 0;
			this.userID = 0;
			this.userName = "";
			this.clientType = 0;
			this.state = 0;
			this.title = "";
			this.content = "";
			this.sendTime = "";
			this.readTime = "";
		}
	}

	/* 学期班级课程 */
	public class DbTermClassCourse {
		/**
		 * A plain record. addMyDbTermClassCourse copies every argument into it and appends it to
		 * the caller's list without checking for an existing tccourseID.
		 */
		public long tccourseID;
		public long classID;
		public String className;
		public long courseID;
		public String courseName;
		public long termID;
		public long timeID;
		public int timeSeq;
		public String begTime;
		public String endTime;
		public long userID;
		public String userName;
		public String classDate;
		public int weekDay;
		public int type;

		public DbTermClassCourse() {
			this.tccourseID = 0;
			this.classID = 0;
			this.className = "";
			this.courseID = 0;
			this.courseName = "";
			this.termID = 0;
			this.timeID = 0;
			this.timeSeq = 0;
			this.begTime = "";
			this.endTime = "";
			this.userID = 0;
			this.userName = "";
			this.classDate = "";
			this.weekDay = 0;
			this.type = 0;
		}
	}

	/* 日程待办 */
	public class DbRoutePlan {
		public long routeID;
		public long userID;
		public int planType;
		public long planUserID;
		public String title;
		public String content;
		public int state;
		public String planTime;
		public String begTime;
		public String endTime;

		public DbRoutePlan() {
			this.routeID = 0;
			this.userID = 0;
			this.planType = 0;
			this.planUserID = 0;
			this.title = "";
			this.content = "";
			this.state = 0;
			this.planTime = "";
			this.begTime = "";
			this.endTime = "";
		}
	}

	/* 权限菜单 */
	public class DbPermMenu {
		/**
		 * permMenuCode identifies the entry and parentPermMenuCode names its parent, with 0
		 * marking a top-level entry that caculateDbPermMenu places in the first-level list.
		 */
		public long permMenuCode;
		public long parentPermMenuCode;
		public int menuSeq;
		public String menuName;
		public String url;
		public String imgFile;

		/**
		 * Only the copies built by caculateDbPermMenu have parent and childList filled. childList
		 * stays null for an entry without children, so readers must check it before iterating.
		 */
		public DbPermMenu parent;
		public ArrayList<DbPermMenu> childList;

		public DbPermMenu() {
			this.permMenuCode = 0;
			this.parentPermMenuCode = 0;
			this.menuSeq = 0;
			this.menuName = "";
			this.url = "";
			this.imgFile = "";
			this.parent = null;
			this.childList = null;
		}
	}

	/* 模块动态链接库 */
	public class DbDll {
		public long permMenuCode;
		public int clientType;
		public int fileType;
		public int isMain;
		public String saveFile;
		public String dllFile;
		public String version;
		public int fileSize;
		public String md5Value;

		public DbDll() {
			this.permMenuCode = 0;
			this.clientType = 0;
			this.fileType = 0;
			this.isMain = 0;
			this.saveFile = "";
			this.dllFile = "";
			this.version = "";
			this.fileSize = 0;
			this.md5Value = "";
		}
	}

	/*
	 * 课程
	 */
	public class DbCourse {
		public long courseID;
		public String courseName;
		public int courseType;
		public int state;
		/**
		 * addDbCourse keeps the course list ascending by seq. Entries with equal seq stay in the
		 * order they were added.
		 */
		public int seq;

		public DbCourse() {
			this.courseID = 0;
			this.courseName = "";
			this.courseType = 0;
			this.state = 0;
			this.seq = 0;
		}
	}

	/*
	 * 班级
	 */
	public class DbClass {
		public long classID;
		public long gradeID;
		public long classroomID;
		public String className;
		public int state;

		public DbClass() {
			this.classID = 0;
			this.gradeID = 0;
			this.classroomID = 0;
			this.className = "";
			this.state = 0;
		}
	}

	/*
	 * 年级
	 */
	public class DbGrade {
		public long gradeID;
		public String gradeName;
		public int state;

		public DbGrade() {
			this.gradeID = 0;
			this.gradeName = "";
			this.state = 0;
		}
	}

	/**
	 * Appends a new grade without looking for an existing gradeID. Repeated calls with the same ID
	 * leave duplicates, and delGrade then removes only the first of them.
	 */
	public static DbGrade addGrade(ArrayList<DbGrade> gradeList,
			long gradeID, String gradeName, int state) {
		DbGrade grade = (new DbInterface()).new DbGrade();
		grade.gradeID = gradeID;
		grade.gradeName = gradeName;
		grade.state = state;
		gradeList.add(grade);
		return grade;
	}
	
	/**
	 * Removes the first grade with a matching gradeID and stops there. With no match the list is
	 * left unchanged.
	 */
	public static void delGrade(ArrayList<DbGrade> gradeList,long gradeID){
		for(int i = 0;i<gradeList.size();i++){
			DbGrade grade  = gradeList.get(i);
			if(grade.gradeID == gradeID)
			{
				gradeList.remove(i);
				break;
			}
		}
	}

	/**
	 * Appends without a duplicate check, like addGrade. delDbClass removes only the first class
	 * with a given classID.
	 */
	public static DbClass addDbClass(ArrayList<DbClass> classList, long classID, long gradeID, long classroomID,
			String className, int state) {
		DbClass c = (new DbInterface()).new DbClass();
		c.classID = classID;
		c.gradeID = gradeID;
		c.classroomID = classroomID;
		c.className = className;
		c.state = state;
		classList.add(c);
		return c;
	}

	/**
	 * Removes the first class whose classID matches and stops there; an unknown ID changes
	 * nothing.
	 */
	public static void delDbClass(ArrayList<DbClass> classList,long classID){
		for(int i = 0;i<classList.size();i++){
			DbClass c = classList.get(i);
			if(c.classID == classID)
			{
				classList.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Inserts while keeping seq ascending. A course whose seq is above the last one is appended.
	 * Otherwise it goes before the first course with a larger seq, or at the end when none is
	 * larger, so equal seqs keep arrival order. Example: seqs 1, 3, 3 plus a new 2 gives 1, 2, 3,
	 * 3, and a new 3 is appended after both 3s.
	 */
	public static DbCourse addDbCourse(ArrayList<DbCourse> courseList,long courseID,String courseName,int courseType,int state,int seq){
		DbCourse c = (new DbInterface()).new DbCourse();
		c.courseID = courseID;
		c.courseName = courseName;
		c.courseType = courseType;
		c.state = state;
		c.seq = seq;
		if(courseList.size() == 0){
			courseList.add(c);
		}else{
			if(courseList.get(courseList.size()-1).seq<seq){
				courseList.add(c);
			}else{
				boolean seqFlag = false;
				for(int i = 0;i<courseList.size();i++){
					DbCourse cc = courseList.get(i);
					if(cc.seq>seq){
						courseList.add(i,c);
						seqFlag = true;
						break;
					}
				}
				if(seqFlag == false){
					courseList.add(c);
				}
			}
		}
		return c;
	}
	
	/**
	 * Removes the first course with the given courseID and stops there; no match leaves the list
	 * as it was.
	 */
	public static void delDbCourse(ArrayList<DbCourse> courseList,long courseID){
		for(int i=0;i<courseList.size();i++){
			DbCourse c = courseList.get(i);
			if(c.courseID==courseID){
				courseList.remove(i);
				break;
			}
		}
	}

	/**
	 * Appends to the flat list that caculateDbPermMenu later turns into a tree. There is no
	 * duplicate check, and a repeated code makes the later copy win the tree's lookup table.
	 */
	public static DbPermMenu addDbPerm(ArrayList<DbPermMenu> permMenuList,long permMenuCode,long parentPermMenuCode,int menuSeq,String menuName,String url,String imgFile){
		DbPermMenu p = (new DbInterface()).new DbPermMenu();
		p.permMenuCode = permMenuCode;
		p.parentPermMenuCode = parentPermMenuCode;
		p.menuSeq = menuSeq;
		p.menuName = menuName;
		p.url = url;
		p.imgFile = imgFile;
		permMenuList.add(p);
		return p;
	}
	
	/**
	 * Removes the first menu entry with the given permMenuCode. A tree built earlier by
	 * caculateDbPermMenu still holds its own copy of that entry.
	 */
	public static void delDbPerm(ArrayList<DbPermMenu> permMenuList,long permMenuCode){
		for(int i=0;i<permMenuList.size();i++){
			DbPermMenu p = permMenuList.get(i);
			if(p.permMenuCode==permMenuCode){
				permMenuList.remove(i);
				break;
			}
		}
	}

	//Builds the menu tree from the flat list, top level and children sorted by menuSeq
	public static int caculateDbPermMenu(ArrayList<DbPermMenu> permMenuList,
			ArrayList<DbPermMenu> firstPermMenuList) {
		// Works on copies. The entries in permMenuList are left untouched, and the tree is built
		// from new DbPermMenu objects indexed in permMenuhash by their code as a string. The
		// method always returns 0.
		Hashtable<String, DbPermMenu> permMenuhash = new Hashtable<String, DbPermMenu>();
		DbInterface di = new DbInterface();

		// Clearing first makes every call a full rebuild. A tree the caller kept from an earlier
		// call still holds its old copies.
		firstPermMenuList.clear();
		
		// Every entry, at any depth, is registered with SystemPerm before the tree is built,
		// including entries that end up outside the tree.
		for (int i = 0; i < permMenuList.size(); i++) {
			DbPermMenu pupdt = permMenuList.get(i);
			SystemPerm.setSystemPerm(pupdt.permMenuCode, pupdt.menuName,
					pupdt.url, pupdt.imgFile);
		}

		// Top-level pass. Entries with parent 0 are copied and inserted before the first existing
		// top entry with a larger menuSeq, so equal menuSeq values keep list order. Example:
		// menuSeq 2, 5 plus a new 3 gives 2, 3, 5.
		for (int i = 0; i < permMenuList.size(); i++) {
			DbPermMenu pm = permMenuList.get(i);
			if (pm.parentPermMenuCode == 0) {
				DbPermMenu p = di.new DbPermMenu();
				p.permMenuCode = pm.permMenuCode;
				p.parentPermMenuCode = pm.parentPermMenuCode;
				p.menuSeq = pm.menuSeq;
				p.menuName = pm.menuName;
				p.url = pm.url;
				p.imgFile = pm.imgFile;
				permMenuhash.put(p.permMenuCode+"", p);
				if(firstPermMenuList.size()!=0){
					boolean seqFlag = false;
					for (int j = 0; j < firstPermMenuList.size(); j++) {
						DbPermMenu seqp = firstPermMenuList.get(j);
						if (seqp.menuSeq > p.menuSeq) {
							firstPermMenuList.add(j, p);
							seqFlag = true;
							break;
						}
					}
					if (seqFlag == false) {
						firstPermMenuList.add(p);
					}
				}else{
					firstPermMenuList.add(p);
				}
				
			}
		}

		// Child pass. An entry is attached only if its parent's copy is already in the hash. All
		// top-level parents are there, but a child whose parent is itself a child listed later in
		// permMenuList is not attached. An entry with a negative parent code falls into neither
		// pass.
		for (int i = 0; i < permMenuList.size(); i++) {
			DbPermMenu pm = permMenuList.get(i);
			if (pm.parentPermMenuCode > 0) {
				DbPermMenu p = di.new DbPermMenu();
				p.permMenuCode = pm.permMenuCode;
				p.parentPermMenuCode = pm.parentPermMenuCode;
				p.menuSeq = pm.menuSeq;
				p.menuName = pm.menuName;
				p.url = pm.url;
				p.imgFile = pm.imgFile;
				permMenuhash.put(p.permMenuCode+"", p);

				DbPermMenu parentMenu = permMenuhash
						.get(p.parentPermMenuCode+"");
				// A child whose parent code is not found is still hashed, so its own children can
				// attach to it, but it never appears in the tree.
				if(parentMenu!=null){
					p.parent = parentMenu;
					if (parentMenu.childList == null) {
						parentMenu.childList = new ArrayList<DbPermMenu>();
					}
					if (parentMenu.childList.size() != 0) {
						boolean seqFlag = false;
						for (int j = 0; j < parentMenu.childList.size(); j++) {
							DbPermMenu seqp = parentMenu.childList.get(j);
							if (seqp.menuSeq > p.menuSeq) {
								parentMenu.childList.add(j, p);
								seqFlag = true;
								break;
							}
						}
						if (seqFlag == false) {
							parentMenu.childList.add(p);
						}
					} else {
						parentMenu.childList.add(p);
					}
				}
			}
		}
		return 0;
	}

	public static DbRoutePlan addDbRoutePlan(ArrayList<DbRoutePlan> routePlanList,
			long routeID, long userID, int planType, long planUserID,
			String title, String content, int state, String planTime,
			String begTime, String endTime) {
		DbRoutePlan rp = (new DbInterface()).new DbRoutePlan();
		rp.routeID = routeID;
		rp.userID = userID;
		rp.planType = planType;
		rp.planUserID = planUserID;
		rp.title = title;
		rp.content = content;
		rp.state = state;
		rp.planTime = planTime;
		rp.begTime = begTime;
		rp.endTime = endTime;
		routePlanList.add(rp);
		return rp;
	}

	public static DbTermClassCourse addMyDbTermClassCourse(
			ArrayList<DbTermClassCourse> termClassCourseList, long tccourseID,
			long classID, String className, long courseID, String courseName,
			long termID, long timeID, int timeSeq, String begTime,
			String endTime, long userID, String userName, String classDate,
			int weekDay, int type) {
		DbTermClassCourse tcc = (new DbInterface()).new DbTermClassCourse();
		tcc.tccourseID = tccourseID;
		tcc.classID = classID;
		tcc.className = className;
		tcc.courseID = courseID;
		tcc.courseName = courseName;
		tcc.termID = termID;
		tcc.timeID = timeID;
		tcc.timeSeq = timeSeq;
		tcc.begTime = begTime;
		tcc.endTime = endTime;
		tcc.userID = userID;
		tcc.userName = userName;
		tcc.classDate = classDate;
		tcc.weekDay = weekDay;
		tcc.type = type;
		termClassCourseList.add(tcc);
		return tcc;
	}

	/**
	 * Writes the notice list to JlhsMyNotice.cfg under savePath as MyNotice, line and column
	 * elements. The text is built under the read lock and the file is written after the lock is
	 * released, so disk I/O does not delay writers of the list.
	 */
	public static void saveMyDbNotice() {
		int needSave = 0;
		FileWriter myFile = null;
		StringBuilder xmlBuffer = new StringBuilder(4096);

		DbNotice n;

		Transaction.noticeLock.readLock().lock();
		xmlBuffer.append("<MyNotice>");
		for (int i = 0; i < Transaction.noticeList.size(); i++) {
			n = Transaction.noticeList.get(i);
			xmlBuffer.append("<line>");
			// Column order must match the seq indexes in readMyDbnotice. Text fields pass through
			// utf8ToGbk and escapeXmlText, while numbers and times are written as they are.
			xmlBuffer.append("<column>" + n.noticeID + "</column>");
			xmlBuffer.append("<column>" + n.sendUserID + "</column>");
			xmlBuffer.append("<column>"
					+ Transaction.escapeXmlText(CommFuncs.utf8ToGbk(n.sendUserName)) + "</column>");
			xmlBuffer.append("<column>" + n.noticeType + "</column>");
			xmlBuffer.append("<column>"
					+ Transaction.escapeXmlText(CommFuncs.utf8ToGbk(n.noticeTypeName)) + "</column>");
			xmlBuffer.append("<column>" + n.transaction + "</column>");
			xmlBuffer.append("<column>" + n.userID + "</column>");
			xmlBuffer.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(n.userName))
					+ "</column>");
			xmlBuffer.append("<column>" + n.clientType + "</column>");
			xmlBuffer.append("<column>" + n.state + "</column>");
			xmlBuffer.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(n.title))
					+ "</column>");
			xmlBuffer.append("<column>"
					+ Transaction.escapeXmlText(CommFuncs.utf8ToGbk(n.content)) + "</column>");
			xmlBuffer.append("<column>" + n.sendTime + "</column>");
			xmlBuffer.append("<column>" + n.readTime + "</column>");
			xmlBuffer.append("</line>");
			needSave = 1;
		}
		xmlBuffer.append("</MyNotice>");
		Transaction.noticeLock.readLock().unlock();

		// The writer opens in overwrite mode. With no notices the file is truncated to empty
		// instead of keeping old content, and readMyDbnotice treats an empty file as nothing to
		// load.
		try {
			myFile = new FileWriter(
					JlhsApp.savePath + "JlhsMyNotice.cfg", false);
			if (needSave == 1) {
				myFile.write(xmlBuffer.toString());
			}
			myFile.close();
			myFile = null;

		} catch (IOException e) {
			// IOException is swallowed here, so the caller gets no sign that the save failed.
			if (myFile != null) {
				try {
					myFile.close();
				} catch (Exception ee) {
				}
			}

		} finally {
			if (myFile != null) {
				try {
					myFile.close();
				} catch (Exception ee) {
				}
			}
		}
	}
	
	/**
	 * Loads notices saved by saveMyDbNotice and merges them into Transaction.noticeList. A notice
	 * whose noticeID is already in hashNotice is skipped, so loading twice adds nothing. Any
	 * Throwable from the body is rethrown unchanged through sneakyRethrow.
	 */
	public static void readMyDbnotice(){
		boolean loadCfg = false;

		File myFile = null;
		String strFileName = JlhsApp.savePath + "JlhsMyNotice.cfg";

		// Read Data
		StringBuilder xmlStrBuff = new StringBuilder(4096);
		loadCfg = true;
		try {
			myFile = new File(strFileName);

			BufferedReader br = null;
			try {
				// A missing or unreadable file raises IOException, which only switches loadCfg
				// off. Lines are joined without separators, so a line break inside a value
				// disappears.
				br = new BufferedReader(new FileReader(myFile));

				String sLine = null;
				while ((sLine = br.readLine()) != null) {
					xmlStrBuff.append(sLine);
				}
				br.close();
				br = null;
				if (xmlStrBuff.toString().length() <= 0) {
					loadCfg = false;
				}
			} catch (IOException e) {
				loadCfg = false;
				if (br != null) {
					try {
						br.close();
					} catch (Exception e1) {
					}
				}
			}

			if (loadCfg == true) {
				ArrayList<MyXml.MyXmlElement> prslist = new ArrayList<MyXml.MyXmlElement>();
				// The text is turned into bytes with the platform default charset before parsing.
				// Only a return of 0 leads to reading elements.
				if (MyXml.parseMyXmlUtf(xmlStrBuff.toString().getBytes(), prslist) == 0) {
					for (int j = 0; j < prslist.size(); j++) {
						MyXml.MyXmlElement prs = prslist.get(j);
						if (prs.name.str.equals("MyNotice")
								&& prs.childList != null) {
							DbNotice n;

							Transaction.noticeLock.writeLock().lock();
							for (int k = 0; k < prs.childList.size(); k++) {
								MyXml.MyXmlElement prs1 = prs.childList.get(k);
								if (prs1.name.str.equals("line")
										&& prs1.childList != null) {

									n = (new DbInterface()).new DbNotice();
									// seq counts column elements only, so a non-column child
									// inside a line does not shift the mapping. Numbers go through
									// Double.parseDouble, so a value such as 12.0 is accepted and
									// the cast turns it into 12.
									int seq = 0;
									for (int m = 0; m < prs1.childList.size(); m++) {
										MyXml.MyXmlElement prs2 = prs1.childList
												.get(m);
										if (prs2.name.str.equals("column")) {
											if (seq == 0) {
												n.noticeID = (long) Double
														.parseDouble(prs2.value.str);
											}else if (seq == 1) {
												n.sendUserID = (long) Double
														.parseDouble(prs2.value.str);
											} 
											else if (seq == 2) {
												n.sendUserName = prs2.value.str;
											} 
											else if (seq == 3) {
												n.noticeType = (int) Double.parseDouble(prs2.value.str);
											} 
											else if (seq == 4) {
												n.noticeTypeName = prs2.value.str;
											} 
											else if (seq == 5) {
												n.transaction = (int) Double.parseDouble(prs2.value.str);
											} 
											else if (seq == 6) {
												n.userID = (long) Double
														.parseDouble(prs2.value.str);
											} else if (seq == 7) {
												n.userName = prs2.value.str;
											} else if (seq == 8) {
												n.clientType = (int) Double
														.parseDouble(prs2.value.str);
											} else if (seq == 9) {
												n.state = (int) Double
														.parseDouble(prs2.value.str);
											} else if (seq == 10) {
												n.title = prs2.value.str;
											} else if (seq == 11) {
												n.content = prs2.value.str;
											} else if (seq == 12) {
												n.sendTime = prs2.value.str;
											} else if (seq == 13) {
												n.readTime = prs2.value.str;
											}
											seq++;
										}
									}
									// Only notices with a new noticeID are added, through
									// addDbNotice, which keeps the list newest first by sendTime.
									if(Transaction.hashNotice.get(n.noticeID) == null){
										addDbNotice(Transaction.noticeList,n);
										Transaction.hashNotice.put(n.noticeID, n);
									}
								}
							}
							Transaction.noticeLock.writeLock().unlock();
						}
					}
				}
				// freeMyXml is called whatever parseMyXmlUtf returned, releasing whatever the
				// parser put into prslist.
				MyXml.freeMyXml(prslist);
			}

		} catch (Throwable e) {
			throw sneakyRethrow(e);
		}
	}
	
	/**
	 * Saves at most the first five home news entries, the same number clearNotExistDbhomenews
	 * keeps, as eight columns that readHomenews reads back in the same order. Text columns pass
	 * through utf8ToGbk and escapeXmlText, and a null saveImgFile is written as an empty column.
	 */
	public static void saveDbhomenews(){
		try {
			int needSave = 0;
			FileWriter myFile = null;
			StringBuilder xmlBuffer = new StringBuilder(4096);

			Transaction.homenewsLock.readLock().lock();
			xmlBuffer.append("<Homenews>");
			for (int i = 0; i < Transaction.homenewsList.size() && i<5; i++) {
				DbHomenews homenews = Transaction.homenewsList.get(i);
				xmlBuffer.append("<line>");
				xmlBuffer.append("<column>" + homenews.newsID + "</column>");  
				xmlBuffer.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(homenews.imgFile)) + "</column>");
				xmlBuffer.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(homenews.title)) + "</column>");
				xmlBuffer.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(homenews.content)) + "</column>");
				xmlBuffer.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(homenews.url)) + "</column>");
				xmlBuffer.append("<column>" + homenews.createTime + "</column>");
				xmlBuffer.append("<column>" + (homenews.saveImgFile==null?"":homenews.saveImgFile) + "</column>");
				xmlBuffer.append("<column>" + homenews.state + "</column>");
				xmlBuffer.append("</line>");
				needSave = 1;
			}
			xmlBuffer.append("</Homenews>");
			Transaction.homenewsLock.readLock().unlock();

			// Overwrite mode again, so an empty list leaves an empty file. A failed write prints
			// its stack trace and is otherwise ignored.
			try {
				myFile = new FileWriter(
						JlhsApp.savePath + "JlhsHomenews.cfg", false);
				if (needSave == 1) {
					myFile.write(xmlBuffer.toString());
				}
				myFile.close();
				myFile = null;

			} catch (IOException e) {
				
				e.printStackTrace();
				if (myFile != null) {
					try {
						myFile.close();
					} catch (Exception ee) {
					}
				}

			} finally {
				if (myFile != null) {
					try {
						myFile.close();
					} catch (Exception ee) {
					}
				}
			}
		} catch (Throwable e) {
			throw sneakyRethrow(e);
		}
	}

	/**
	 * Deletes the path only when it exists and is a regular file. A directory or a missing path is
	 * ignored, and the result of delete is not checked.
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}
	
	/**
	 * Removes entries whose existState is 0, one per pass. Each pass takes the write lock, removes
	 * the first such entry, releases the lock and only then deletes that entry's image file. When
	 * none is left, the list is cut to its first five entries, and those images are deleted while
	 * the lock is still held.
	 */
	public static void clearNotExistDbhomenews()
	{
		while(true)
		{
			int bFind = 0;
			String file = null;
			Transaction.homenewsLock.writeLock().lock();
			for(int nLoop = 0;nLoop < Transaction.homenewsList.size();nLoop++)
			{
				DbHomenews homenews = Transaction.homenewsList.get(nLoop);
				if(homenews.existState == 0)
				{
					// The file path is taken out before the entry leaves the list, so the delete
					// can run after unlocking.
					file = homenews.saveImgFile;
					Transaction.homenewsList.remove(nLoop);
					bFind = 1;
					break;
				}
			}
			Transaction.homenewsLock.writeLock().unlock();
			if(bFind == 0)
			{
				Transaction.homenewsLock.writeLock().lock();
				// Trims from the end. The list is kept newest createTime first, so the oldest
				// entries go. Example: eight entries keep the first five, and three images are
				// deleted.
				while(Transaction.homenewsList.size() > 5)
				{
					int delno = Transaction.homenewsList.size() - 1;
					DbHomenews homenews = Transaction.homenewsList.get(delno);
					if(homenews.saveImgFile != null)
					{
						DbInterface.deleteFile(homenews.saveImgFile);
					}
					Transaction.homenewsList.remove(delno);
				}
				Transaction.homenewsLock.writeLock().unlock();
				break;
			}
			if(file != null)
			{
				DbInterface.deleteFile(file);
			}
		}
	}
	
	/**
	 * Reads JlhsHomenews.cfg and merges each saved line into homenewsList unless hashHomenews
	 * already holds its newsID. A missing file ends in the IOException handler with nothing loaded
	 * and a stack trace printed.
	 */
	public static void readHomenews()
	{
		BufferedReader reader = null;
		File file = new File(JlhsApp.savePath + "JlhsHomenews.cfg");
		StringBuilder buf = new StringBuilder(4096);
		String str = null;
		ArrayList<MyXml.MyXmlElement> xmldb = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		try 
		{
			reader = new BufferedReader(new FileReader(file));
			while((str = reader.readLine()) != null) 
			{
				buf.append(str);
			}
			reader.close();
			reader = null;

			if(buf.toString().length() > 0)
			{
				if(MyXml.parseMyXmlUtf(buf.toString().getBytes(), xmldb) == 0)
				{
					for(int xmlloop = 0;xmlloop < xmldb.size();xmlloop++)
					{
						MyXml.MyXmlElement Root = xmldb.get(xmlloop);
						if(Root.name.str.equals("Homenews") && Root.childList != null)
						{
							Transaction.homenewsLock.writeLock().lock();
							for(int nLoop = 0;nLoop < Root.childList.size();nLoop++)
							{
								MyXml.MyXmlElement line = Root.childList.get(nLoop);
								if(line.name.str.equals("line") && line.childList != null)
								{
									DbHomenews homenews = di.new DbHomenews();
									int colnum = 0;
									for(int icol = 0;icol < line.childList.size();icol++)
									{
										MyXml.MyXmlElement column = line.childList.get(icol);
										if(column.name.str.equals("column"))
										{
											if(colnum == 0)
											{
												homenews.newsID = (long)Double.parseDouble(column.value.str);
											}
											else if(colnum == 1)
											{
												homenews.imgFile = column.value.str;
											}
											else if(colnum == 2)
											{
												homenews.title = column.value.str;
											}
											else if(colnum == 3)
											{
												homenews.content = column.value.str;
											}
											else if(colnum == 4)
											{
												homenews.url = column.value.str;
												// Makes sure the URL carries clientType=2, appending
												// it with an ampersand whatever the URL already
												// contains. Example: a saved url ending in ?id=7
												// becomes ?id=7&clientType=2.
												if(homenews.url.indexOf("clientType=2") == -1)
												{
													homenews.url += "&clientType=2";
												}
											}
											else if(colnum == 5)
											{
												homenews.createTime = column.value.str;
											}
											else if(colnum == 6)
											{
												homenews.saveImgFile = column.value.str;
											}
											else if(colnum == 7)
											{
												homenews.state = (int)Double.parseDouble(column.value.str);
											}
											colnum++;
										}
									}
									// Entries saved in state 1 or 3 have their picture reloaded
									// from disk now. On failure they drop to state 0, and
									// checkDownloaddHomenews then counts them as needing a
									// download. loadPic runs while the write lock is held.
									if(homenews.state == 3 || homenews.state == 1)
									{
										int ret = DownloadImgTask.loadPic(homenews);
										if(ret != 0 || homenews.bmp == null)
										{
											homenews.state = 0;
										}
									}
									if(Transaction.hashHomenews.get(homenews.newsID) == null)
									{
										addHomeNews(Transaction.homenewsList, homenews);
										Transaction.hashHomenews.put(homenews.newsID, homenews);
									}
								}
							}
							Transaction.homenewsLock.writeLock().unlock();
						}
					}
				}
				MyXml.freeMyXml(xmldb);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					
				}
			}
		}
	}
	
	/**
	 * Starts the news download task when any entry is not in state 1 and the bit of value 1 in
	 * DownloadImgTask's status word is clear. Example: a status of 2 has that bit clear, so the
	 * task starts; a status of 3 has it set, so it does not.
	 */
	public static void checkDownloaddHomenews()
	{
		int needdown = 0;	//0为不需要下载,1为需要下载
		
		Transaction.homenewsLock.writeLock().lock();
		for(int nLoop = 0;nLoop < Transaction.homenewsList.size();nLoop++)
		{
			DbHomenews homenews = Transaction.homenewsList.get(nLoop);
			if(homenews.state != 1)
			{
				needdown = 1;
				break;
			}
		}
		Transaction.homenewsLock.writeLock().unlock();
		
		if(needdown == 1)
		{
			if((DownloadImgTask.atomicGetTaskstatus() & 1) == 0)
			{
				DownloadImgTask.startDownloadHomenewsTask();
			}
		}
	}
	
	/**
	 * Saves at most the first twenty home notice entries to JlhsHomenotice.cfg, in the same
	 * eight-column layout as the news file. homenoticeList is guarded by homenewsLock, the lock
	 * the news list also uses, in every method here. IOException is dropped without a trace.
	 */
	public static void saveDbhomenotice()
	{
		FileWriter fw = null;
		StringBuilder strfile = new StringBuilder(4096);
		int writeflag = 0;		//0为不需要写文件,1为写文件
		
		Transaction.homenewsLock.readLock().lock();
		strfile.append("<Homenotice>");
		for(int nLoop = 0;nLoop < Transaction.homenoticeList.size();nLoop++)
		{
			if(nLoop >= 20)
			{
				break;
			}
			DbHomenews homenews = Transaction.homenoticeList.get(nLoop);
			strfile.append("<line>");
			// Text columns go through utf8ToGbk and escapeXmlText, while newsID, createTime, saveImgFile and state
			// are written unconverted.
			strfile.append("<column>" + homenews.newsID + "</column>");
			strfile.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(homenews.imgFile)) + "</column>");
			strfile.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(homenews.title)) + "</column>");
			strfile.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(homenews.content)) + "</column>");
			strfile.append("<column>" + Transaction.escapeXmlText(CommFuncs.utf8ToGbk(homenews.url)) + "</column>");
			strfile.append("<column>" + homenews.createTime + "</column>");
			strfile.append("<column>" + ((homenews.saveImgFile == null) ? "" : homenews.saveImgFile) + "</column>");
			strfile.append("<column>" + homenews.state + "</column>");
			strfile.append("</line>");
			writeflag = 1;
		}
		strfile.append("</Homenotice>");
		Transaction.homenewsLock.readLock().unlock();
		
		try
		{
			fw = new FileWriter(JlhsApp.savePath + "JlhsHomenotice.cfg", false);
			if(writeflag == 1)
			{
				fw.write(strfile.toString());
			}
			fw.close();
			fw = null;
		} 
		catch (IOException e)
		{
			
		}
		finally
		{
			if(fw != null)
			{
				try 
				{
					fw.close();
				} 
				catch (Exception e) 
				{
					
				}
			}
		}
	}
	
	/**
	 * The same two-phase cleanup as clearNotExistDbhomenews, applied to homenoticeList under
	 * homenewsLock with a limit of twenty entries instead of five.
	 */
	public static void clearNotExistDbhomenotice()
	{
		while(true)
		{
			int bFind = 0;
			String file = null;
			Transaction.homenewsLock.writeLock().lock();
			for(int nLoop = 0;nLoop < Transaction.homenoticeList.size();nLoop++)
			{
				DbHomenews homenews = Transaction.homenoticeList.get(nLoop);
				if(homenews.existState == 0)
				{
					file = homenews.saveImgFile;
					Transaction.homenoticeList.remove(nLoop);
					bFind = 1;
					break;
				}
			}
			Transaction.homenewsLock.writeLock().unlock();
			if(bFind == 0)
			{
				Transaction.homenewsLock.writeLock().lock();
				while(Transaction.homenoticeList.size() > 20)
				{
					int delno = Transaction.homenoticeList.size() - 1;
					DbHomenews homenews = Transaction.homenoticeList.get(delno);
					if(homenews.saveImgFile != null)
					{
						DbInterface.deleteFile(homenews.saveImgFile);
					}
					Transaction.homenoticeList.remove(delno);
				}
				Transaction.homenewsLock.writeLock().unlock();
				break;
			}
			if(file != null)
			{
				DbInterface.deleteFile(file);
			}
		}
	}
	
	/**
	 * Mirrors readHomenews for JlhsHomenotice.cfg: the same eight columns, the same clientType=2
	 * suffix, the same picture reload and deduplication through hashHomenotice. Read errors are
	 * swallowed silently.
	 */
	public static void readHomenotice()
	{
		BufferedReader reader = null;
		File file = new File(JlhsApp.savePath + "JlhsHomenotice.cfg");
		StringBuilder buf = new StringBuilder(4096);
		String str = null;
		ArrayList<MyXml.MyXmlElement> xmldb = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		try 
		{
			reader = new BufferedReader(new FileReader(file));
			while((str = reader.readLine()) != null) 
			{
				buf.append(str);
			}
			reader.close();
			reader = null;

			if(buf.toString().length() > 0)
			{
				if(MyXml.parseMyXmlUtf(buf.toString().getBytes(), xmldb) == 0)
				{
					for(int xmlloop = 0;xmlloop < xmldb.size();xmlloop++)
					{
						MyXml.MyXmlElement Root = xmldb.get(xmlloop);
						if(Root.name.str.equals("Homenotice") && Root.childList != null)
						{
							Transaction.homenewsLock.writeLock().lock();
							for(int nLoop = 0;nLoop < Root.childList.size();nLoop++)
							{
								MyXml.MyXmlElement line = Root.childList.get(nLoop);
								if(line.name.str.equals("line") && line.childList != null)
								{
									DbHomenews homenews = di.new DbHomenews();
									int colnum = 0;
									for(int icol = 0;icol < line.childList.size();icol++)
									{
										MyXml.MyXmlElement column = line.childList.get(icol);
										if(column.name.str.equals("column"))
										{
											if(colnum == 0)
											{
												homenews.newsID = (long)Double.parseDouble(column.value.str);
											}
											else if(colnum == 1)
											{
												homenews.imgFile = column.value.str;
											}
											else if(colnum == 2)
											{
												homenews.title = column.value.str;
											}
											else if(colnum == 3)
											{
												homenews.content = column.value.str;
											}
											else if(colnum == 4)
											{
												homenews.url = column.value.str;
												if(homenews.url.indexOf("clientType=2") == -1)
												{
													homenews.url += "&clientType=2";
												}
											}
											else if(colnum == 5)
											{
												homenews.createTime = column.value.str;
											}
											else if(colnum == 6)
											{
												homenews.saveImgFile = column.value.str;
											}
											else if(colnum == 7)
											{
												homenews.state = (int)Double.parseDouble(column.value.str);
											}
											colnum++;
										}
									}
									if(homenews.state == 3 || homenews.state == 1)
									{
										int ret = DownloadImgTask.loadPic(homenews);
										if(ret != 0 || homenews.bmp == null)
										{
											homenews.state = 0;
										}
									}
									if(Transaction.hashHomenotice.get(homenews.newsID) == null)
									{
										addHomeNews(Transaction.homenoticeList, homenews);
										Transaction.hashHomenotice.put(homenews.newsID, homenews);
									}
								}
							}
							Transaction.homenewsLock.writeLock().unlock();
						}
					}
				}
				MyXml.freeMyXml(xmldb);
			}
		} 
		catch (IOException e) 
		{
			
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					
				}
			}
		}
	}
	
	/**
	 * Like checkDownloaddHomenews, but an entry whose imgFile equals the fixed default image
	 * string never counts as needing a download, and the bit of value 2 in the task status gates
	 * the notice task.
	 */
	public static void checkDownloaddHomenotice()
	{
		int needdown = 0;	//0为不需要下载,1为需要下载
		
		Transaction.homenewsLock.writeLock().lock();
		for(int nLoop = 0;nLoop < Transaction.homenoticeList.size();nLoop++)
		{
			DbHomenews homenews = Transaction.homenoticeList.get(nLoop);
			if(homenews.state != 1 && !homenews.imgFile.equals("http://www.school-portal.example/images/default.jpg"))
			{
				needdown = 1;
				break;
			}
		}
		Transaction.homenewsLock.writeLock().unlock();
		
		if(needdown == 1)
		{
			if((DownloadImgTask.atomicGetTaskstatus() & 2) == 0)
			{
				DownloadImgTask.startDownloadHomenoticeTask();
			}
		}
	}
	
	/**
	 * Keeps the list in descending sendTime order by string comparison. The new notice goes before
	 * the first entry with a smaller sendTime, or at the end when there is none, so equal times
	 * land after the existing ones. Example: times c, a plus b gives c, b, a.
	 */
	public static void addDbNotice(ArrayList<DbNotice> list, DbNotice notice)
	{
		int bfind = 0;
		for(int nLoop = 0;nLoop < list.size();nLoop++)
		{
			DbNotice sortNotice = list.get(nLoop);
			if(sortNotice.sendTime.compareTo(notice.sendTime) < 0)
			{
				list.add(nLoop, notice);
				bfind = 1;
				break;
			}
		}
		if(bfind == 0)
		{
			list.add(notice);
		}
	}
	
	/**
	 * The same ordering as addDbNotice, but on createTime. There is no duplicate check, which is
	 * why the readers consult their hash table first.
	 */
	public static void addHomeNews(ArrayList<DbHomenews> newslist, DbHomenews news)
	{
		int bfind = 0;
		for(int nLoop = 0;nLoop < newslist.size();nLoop++)
		{
			DbHomenews sortHomenews = newslist.get(nLoop);
			if(sortHomenews.createTime.compareTo(news.createTime) < 0)
			{
				newslist.add(nLoop, news);
				bfind = 1;
				break;
			}
		}
		if(bfind == 0)
		{
			newslist.add(news);
		}
	}
	
	/**
	 * Appends a template card built from the reply fields. Its page list stays empty until
	 * caculateQuestionCardInfo runs over the same list.
	 */
	public static void addDbQuestionCard(ArrayList<DbQuestionCard> questionCardList, long questionCardID, int cardType, long questionPaperID, String questionPaperName, int pages, 
			String saveFile, long fileSize, String checkSum)
	{
		DbInterface di = new DbInterface();
		DbQuestionCard queCard = di.new DbQuestionCard();
		queCard.questionCardID = questionCardID;
		queCard.cardType = cardType;
		queCard.questionPaperID = questionPaperID;
		queCard.questionPaperName = questionPaperName;
		queCard.pages = pages;
		queCard.saveFile = saveFile;
		queCard.fileSize = fileSize;
		queCard.checkSum = checkSum;
		questionCardList.add(queCard);
	}
	
	/**
	 * Attaches each card to every homework in homeworkList with the same questionCardID and marks
	 * its card state 2, so several homework records may share one card object. Cards with no
	 * matching homework stay unattached.
	 */
	public static void relationQuestionCardHomework(ArrayList<DbQuestionCard> questionCardList)
	{
		Transaction.homeworkLock.writeLock().lock();
		for(int nLoop = 0;nLoop < questionCardList.size();nLoop++)
		{
			DbQuestionCard queCard = questionCardList.get(nLoop);
			for(int hwLoop = 0;hwLoop < Transaction.homeworkList.size();hwLoop++)
			{
				DbHomework homework = Transaction.homeworkList.get(hwLoop);
				if(homework.questionCardID == queCard.questionCardID)
				{
					homework.questionCard = queCard;
					homework.getQuestionCardState = 2;
				}
			}
		}
		Transaction.homeworkLock.writeLock().unlock();
	}

	/**
	 * Paper version of relationQuestionCardHomework. Each matching paper in myquestionPaperList
	 * gets the card and a card state of 2, under myquestionPaperLock.
	 */
	public static void relationQuestionCardQuestionPaper(ArrayList<DbQuestionCard> questionCardList) {
		Transaction.myquestionPaperLock.writeLock().lock();
		for (int j = 0; j < questionCardList.size(); j++) {
			DbQuestionCard questionCard = questionCardList.get(j);
			for (int i = 0; i < Transaction.myquestionPaperList.size(); i++) {
				DbQuestionPaper questionPaper = Transaction.myquestionPaperList.get(i);
				if (questionPaper.questionCardID == questionCard.questionCardID) {
					questionPaper.questionCard = questionCard;
					questionPaper.getQuestionCardState = 2;
				}
			}
		}
		Transaction.myquestionPaperLock.writeLock().unlock();
	}
	
	/**
	 * Marks state 3 on every homework whose questionCardID is in the list; each Long element is
	 * unboxed for the comparison. It overwrites the state even when a card was already attached
	 * with state 2.
	 */
	public static void setGetHomeworkQuestionCardingError(ArrayList<Long> questionCardIDList) {
		Transaction.homeworkLock.writeLock().lock();
		for (int i = 0; i < Transaction.homeworkList.size(); i++) {
			DbHomework homework = Transaction.homeworkList.get(i);
			for (int j = 0; j < questionCardIDList.size(); j++) {
				if (questionCardIDList.get(j) == homework.questionCardID) {
					homework.getQuestionCardState = 3;
				}
			}
		}
		Transaction.homeworkLock.writeLock().unlock();
	}
	
	/**
	 * Paper version of the error marker. Every paper whose questionCardID is listed gets card
	 * state 3, whatever its previous state.
	 */
	public static void setGetQuestionPaperQuestionCardingError(ArrayList<Long> questionCardIDList) {
		Transaction.myquestionPaperLock.writeLock().lock();
		for (int i = 0; i < Transaction.myquestionPaperList.size(); i++) {
			DbQuestionPaper questionPaper = Transaction.myquestionPaperList.get(i);
			for (int j = 0; j < questionCardIDList.size(); j++) {
				if (questionCardIDList.get(j) == questionPaper.questionCardID) {
					questionPaper.getQuestionCardState = 3;
				}
			}
		}
		Transaction.myquestionPaperLock.writeLock().unlock();
	}

	/**
	 * Appends without ordering or duplicate checks. caculateQuestionCardInfo later orders the
	 * lines and joins them to pages.
	 */
	public static void addDbQuestionCardLine(ArrayList<DbQuestionCardLine> questionCardLineList,
			long questionCardLineID, long questionCardID, int itemType, int pageNO, int begLineNO, int endLineNO,
			int areaLeft, int areaTop, int areaWidth, int areaHeight) {
		DbInterface dbInterface = new DbInterface();
		DbQuestionCardLine questionCardLine = dbInterface.new DbQuestionCardLine();
		questionCardLine.questionCardLineID = questionCardLineID;
		questionCardLine.questionCardID = questionCardID;
		questionCardLine.itemType = itemType;
		questionCardLine.pageNO = pageNO;
		questionCardLine.begLineNO = begLineNO;
		questionCardLine.endLineNO = endLineNO;
		questionCardLine.areaLeft = areaLeft;
		questionCardLine.areaTop = areaTop;
		questionCardLine.areaWidth = areaWidth;
		questionCardLine.areaHeight = areaHeight;

		questionCardLineList.add(questionCardLine);
	}

	/**
	 * Appends a template item unordered; caculateQuestionCardInfo later orders it by itemSeq
	 * within its line.
	 */
	public static void addDbQuestionCardItem(ArrayList<DbQuestionCardItem> questionCardItemList,
			long questionCardItemID, long questionCardLineID, long questionCardID, long questionItemID, int areaLeft,
			int areaTop, int areaWidth, int areaHeight, int itemSeq) {
		DbInterface dbInterface = new DbInterface();
		DbQuestionCardItem questionCardItem = dbInterface.new DbQuestionCardItem();
		questionCardItem.questionCardItemID = questionCardItemID;
		questionCardItem.questionCardLineID = questionCardLineID;
		questionCardItem.questionCardID = questionCardID;
		questionCardItem.questionItemID = questionItemID;
		questionCardItem.areaLeft = areaLeft;
		questionCardItem.areaTop = areaTop;
		questionCardItem.areaWidth = areaWidth;
		questionCardItem.areaHeight = areaHeight;
		questionCardItem.itemSeq = itemSeq;

		questionCardItemList.add(questionCardItem);
	}

	/**
	 * Appends a template select unordered; caculateQuestionCardInfo later orders it by selectSeq
	 * within its item.
	 */
	public static void addDbQuestionCardSelect(ArrayList<DbQuestionCardSelect> questionCardSelectList,
			long questionCardSelectID, long questionCardItemID, long questionCardID, long questionSelectID,
			int areaCenterX, int areaCenterY, int selectSeq) {
		DbInterface dbInterface = new DbInterface();
		DbQuestionCardSelect questionCardSelect = dbInterface.new DbQuestionCardSelect();
		questionCardSelect.questionCardSelectID = questionCardSelectID;
		questionCardSelect.questionCardItemID = questionCardItemID;
		questionCardSelect.questionCardID = questionCardID;
		questionCardSelect.questionSelectID = questionSelectID;
		questionCardSelect.areaCenterX = areaCenterX;
		questionCardSelect.areaCenterY = areaCenterY;
		questionCardSelect.selectSeq = selectSeq;

		questionCardSelectList.add(questionCardSelect);
	}

	/**
	 * Builds the template tree from four flat lists. Pages are created first and keyed as
	 * questionCardID_pageNO; lines join a page by that key, items join a line by
	 * questionCardLineID and selects join an item by questionCardItemID. Anything whose parent is
	 * missing is skipped. A second call on the same cards appends a second set of pages.
	 */
	public static void caculateQuestionCardInfo(ArrayList<DbQuestionCard> questionCardList,
			ArrayList<DbQuestionCardLine> questionCardLineList, ArrayList<DbQuestionCardItem> questionCardItemList,
			ArrayList<DbQuestionCardSelect> questionCardSelectList) {
		Hashtable<String, DbQuestionCardPage> hashPage = new Hashtable<String, DbQuestionCardPage>();
		Hashtable<Long, DbQuestionCardLine> hashLine = new Hashtable<Long, DbQuestionCardLine>();
		Hashtable<Long, DbQuestionCardItem> hashItem = new Hashtable<Long, DbQuestionCardItem>();

		for (int i = 0; i < questionCardList.size(); i++) {
			DbQuestionCard card = questionCardList.get(i);
			// Creates pages 1 to card.pages. A card with pages 0 gets no pages, so all of its
			// lines, items and selects are dropped.
			for (int j = 1; j <= card.pages; j++) {
				DbQuestionCardPage page = (new DbInterface()).new DbQuestionCardPage();
				page.pageNO = j;
				page.answerLines = 0;

				card.questionCardPageList.add(page);
				hashPage.put(card.questionCardID + "_" + page.pageNO, page);
			}
		}

		for (int i = 0; i < questionCardLineList.size(); i++) {
			DbQuestionCardLine line = questionCardLineList.get(i);
			DbQuestionCardPage page = hashPage.get(line.questionCardID + "_" + line.pageNO);
			if (page != null) {
				// answerLines counts only the lines that found their page, in the order they are
				// met.
				page.answerLines++;
				if (page.questionCardLineList.size() == 0) {
					page.questionCardLineList.add(line);
				} else {
					// Keeps lines in ascending begLineNO order. A line not smaller than the last one
					// is appended; otherwise it goes before the first line with a larger begLineNO.
					if (page.questionCardLineList.get(page.questionCardLineList.size() - 1).begLineNO > line.begLineNO) {
						for (int j = 0; j < page.questionCardLineList.size(); j++) {
							if (page.questionCardLineList.get(j).begLineNO > line.begLineNO) {
								page.questionCardLineList.add(j, line);
								break;
							}
						}
					} else {
						page.questionCardLineList.add(line);
					}
				}

				// Only lines that found a page are hashed, so the items of a dropped line are
				// dropped as well.
				hashLine.put(line.questionCardLineID, line);
			}
		}

		for (int i = 0; i < questionCardItemList.size(); i++) {
			DbQuestionCardItem item = questionCardItemList.get(i);
			DbQuestionCardLine line = hashLine.get(item.questionCardLineID);
			if (line != null) {
				if (line.questionCardItemList.size() == 0) {
					line.questionCardItemList.add(item);
				} else {
					// The same ordered insert as for lines, keyed on itemSeq. An item not smaller
					// than the last is appended; otherwise it goes before the first larger one.
					// Example: itemSeq 1, 4 plus a new 2 gives 1, 2, 4.
					if (line.questionCardItemList.get(line.questionCardItemList.size()-1).itemSeq > item.itemSeq) {
						for (int j = 0; j < line.questionCardItemList.size(); j++) {
							if (line.questionCardItemList.get(j).itemSeq > item.itemSeq) {
								line.questionCardItemList.add(j, item);
								break;
							}
						}
					} else {
						line.questionCardItemList.add(item);
					}
				}

				hashItem.put(item.questionCardItemID, item);
			}
		}

		for (int i = 0; i < questionCardSelectList.size(); i++) {
			DbQuestionCardSelect select = questionCardSelectList.get(i);
			DbQuestionCardItem item = hashItem.get(select.questionCardItemID);
			if (item != null) {
				if (item.questionCardSelectList.size() == 0) {
					item.questionCardSelectList.add(select);
				} else {
					// Selects follow the same rule on selectSeq, so an equal selectSeq goes after
					// its twin. Example: 1, 3 plus a new 3 gives 1, 3, 3 with the new one last.
					if (item.questionCardSelectList.get(item.questionCardSelectList.size()-1).selectSeq > select.selectSeq) {
						for (int j = 0; j < item.questionCardSelectList.size(); j++) {
							if (item.questionCardSelectList.get(j).selectSeq > select.selectSeq) {
								item.questionCardSelectList.add(j, select);
								break;
							}
						}
					} else {
						item.questionCardSelectList.add(select);
					}
				}
			}
		}

	}

	/**
	 * Linear search under the read lock. The returned object is used after the lock is released,
	 * so a caller that changes it must take the write lock itself.
	 */
	public static DbHomework getHomework(long homeworkID) {
		Transaction.homeworkLock.readLock().lock();
		for (int i = 0; i < Transaction.homeworkList.size(); i++) {
			if (Transaction.homeworkList.get(i).homeworkID == homeworkID) {
				DbHomework homework = Transaction.homeworkList.get(i);
				Transaction.homeworkLock.readLock().unlock();
				return homework;
			}
		}
		Transaction.homeworkLock.readLock().unlock();
		return null;
	}

	/**
	 * The caller must already hold homeworkLock. Returns the first homework with this ID, or null.
	 */
	public static DbHomework getHomeworkWithoutLock(long homeworkID) {
		for (int i = 0; i < Transaction.homeworkList.size(); i++) {
			if (Transaction.homeworkList.get(i).homeworkID == homeworkID) {
				return Transaction.homeworkList.get(i);
			}
		}
		return null;
	}

	/**
	 * Upserts by homeworkID under the write lock. A new record goes newest first by assignmentTime
	 * as a string: if its time is not older than the last entry's, it goes before the first entry
	 * whose time is not newer; otherwise it is appended. Example: times c, a plus b gives c, b, a.
	 * An existing record is overwritten in place and keeps its position even if its time changed.
	 */
	public static DbHomework addHomework(long homeworkID, String homeworkName, long questionCardID,
			long questionPaperID, String questionPaperName, long courseID, String courseName, long classID,
			String className, long teacherID, String teacherName, String assignmentTime, float fullScore, int pages,
			String remark) {
		Transaction.homeworkLock.writeLock().lock();
		DbHomework homework = getHomeworkWithoutLock(homeworkID);
		if (homework == null) {
			DbInterface dbInterface = new DbInterface();
			homework = dbInterface.new DbHomework();
			homework.homeworkID = homeworkID;
			homework.homeworkName = homeworkName;
			homework.questionCardID = questionCardID;
			homework.questionPaperID = questionPaperID;
			homework.questionPaperName = questionPaperName;
			homework.courseID = courseID;
			homework.courseName = courseName;
			homework.classID = classID;
			homework.className = className;
			homework.teacherID = teacherID;
			homework.teacherName = teacherName;
			homework.assignmentTime = assignmentTime;
			homework.fullScore = fullScore;
			homework.pages = pages;
			homework.remark = remark;

			// 按布置时间从新到旧排列
			if (Transaction.homeworkList.size() == 0) {
				Transaction.homeworkList.add(homework);
			} else {
				if (Transaction.homeworkList.get(Transaction.homeworkList.size() - 1).assignmentTime
						.compareTo(assignmentTime) <= 0) {
					for (int i = 0; i < Transaction.homeworkList.size(); i++) {
						if (Transaction.homeworkList.get(i).assignmentTime.compareTo(assignmentTime) <= 0) {
							Transaction.homeworkList.add(i, homework);
							break;
						}
					}
				} else {
					Transaction.homeworkList.add(homework);
				}
			}
		} else {
			homework.homeworkName = homeworkName;
			homework.questionCardID = questionCardID;
			homework.questionPaperID = questionPaperID;
			homework.questionPaperName = questionPaperName;
			homework.courseID = courseID;
			homework.courseName = courseName;
			homework.classID = classID;
			homework.className = className;
			homework.teacherID = teacherID;
			homework.teacherName = teacherName;
			homework.assignmentTime = assignmentTime;
			homework.fullScore = fullScore;
			homework.pages = pages;
			homework.remark = remark;
		}
		Transaction.homeworkLock.writeLock().unlock();
		return homework;
	}

	/**
	 * Looks the submit up by userID in the hash under the read lock. Returns null for a user
	 * without a submit.
	 */
	public static DbHomeworkSubmit getHomeworkSubmit(DbHomework homework, long userID) {
		Transaction.homeworkLock.readLock().lock();
		DbHomeworkSubmit submit = homework.hashHomeworkSubmit.get(userID);
		Transaction.homeworkLock.readLock().unlock();
		return submit;
	}

	public static DbHomeworkSubmit getHomeworkSubmitWithoutLock(DbHomework homework, long userID) {
		DbHomeworkSubmit submit = homework.hashHomeworkSubmit.get(userID);
		return submit;
	}

	/**
	 * Returns null when the homework is not in homeworkList. Otherwise it upserts the submit by
	 * userID into both hashHomeworkSubmit and homeworkSubmitList, the list kept ascending by
	 * userID. Example: IDs 3, 9 plus 5 gives 3, 5, 9. An existing submit keeps its position, its
	 * answer cards and its correcting fields; only the listed fields change.
	 */
	public static DbHomeworkSubmit addHomeworkSubmit(long homeworkID, long userID, String userName, String studentID,
			float score, int state, String submitTime) {
		Transaction.homeworkLock.writeLock().lock();
		DbHomework homework = getHomeworkWithoutLock(homeworkID);
		if (homework == null) {
			Transaction.homeworkLock.writeLock().unlock();
			return null;
		}

		DbHomeworkSubmit submit = getHomeworkSubmitWithoutLock(homework, userID);
		if (submit == null) {
			DbInterface dbInterface = new DbInterface();
			submit = dbInterface.new DbHomeworkSubmit();
			submit.homeworkID = homeworkID;
			submit.userID = userID;
			submit.userName = userName;
			submit.studentID = studentID;
			submit.score = score;
			submit.state = state;
			submit.submitTime = submitTime;

			homework.hashHomeworkSubmit.put(submit.userID, submit);
			// 按用户ID从小到大排列
			if (homework.homeworkSubmitList.size() == 0) {
				homework.homeworkSubmitList.add(submit);
			} else {
				if (homework.homeworkSubmitList.get(homework.homeworkSubmitList.size() - 1).userID >= userID) {
					for (int i = 0; i < homework.homeworkSubmitList.size(); i++) {
						if (homework.homeworkSubmitList.get(i).userID > userID) {
							homework.homeworkSubmitList.add(i, submit);
							break;
						}
					}
				} else {
					homework.homeworkSubmitList.add(submit);
				}
			}
		} else {
			submit.homeworkID = homeworkID;
			submit.userID = userID;
			submit.userName = userName;
			submit.studentID = studentID;
			submit.score = score;
			submit.state = state;
			submit.submitTime = submitTime;
		}
		Transaction.homeworkLock.writeLock().unlock();
		return submit;
	}

	/**
	 * Returns the first card with this page number, or null, under the read lock.
	 */
	public static DbHomeworkAnswerCard getDbHomeworkAnswerCard(DbHomeworkSubmit submit, int pageNO) {
		Transaction.homeworkLock.readLock().lock();
		for (int i = 0; i < submit.answerCardList.size(); i++) {
			DbHomeworkAnswerCard answerCard = submit.answerCardList.get(i);
			if (answerCard.pageNO == pageNO) {
				Transaction.homeworkLock.readLock().unlock();
				return answerCard;
			}
		}
		Transaction.homeworkLock.readLock().unlock();
		return null;
	}

	/**
	 * The caller must hold homeworkLock. The first card with the page number is returned.
	 */
	public static DbHomeworkAnswerCard getDbHomeworkAnswerCardWithoutLock(DbHomeworkSubmit submit, int pageNO) {
		for (int i = 0; i < submit.answerCardList.size(); i++) {
			DbHomeworkAnswerCard answerCard = submit.answerCardList.get(i);
			if (answerCard.pageNO == pageNO) {
				return answerCard;
			}
		}
		return null;
	}

	/**
	 * Groups reply rows by questionAnswerID. The first row for an ID creates the card, and every
	 * row, including that first one, adds one media record. No lock is taken here;
	 * relationHomeworkSubmitAnswerCard is what moves the cards into shared submits.
	 */
	public static DbHomeworkAnswerCard addDbHomeworkAnswerCard(ArrayList<DbHomeworkAnswerCard> answerCardList,
			long homeworkID, long answerUserID, long questionAnswerID, long questionCardID, int pageNO, long userID,
			String userName, int answerType, String answerTime, String saveFile, long fileSize, String checkSum) {
		DbHomeworkAnswerCard answerCard = null;
		for (int i = 0; i < answerCardList.size(); i++) {
			if (answerCardList.get(i).questionAnswerID == questionAnswerID) {
				answerCard = answerCardList.get(i);
				break;
			}
		}

		if (answerCard == null) {
			DbInterface dbInterface = new DbInterface();
			answerCard = dbInterface.new DbHomeworkAnswerCard();
			answerCard.homeworkID = homeworkID;
			answerCard.userID = answerUserID;
			answerCard.questionAnswerID = questionAnswerID;
			answerCard.pageNO = pageNO;

			answerCardList.add(answerCard);
		}

		DbInterface dbInterface = new DbInterface();
		DbQuestionAnswer questionAnswer = dbInterface.new DbQuestionAnswer();
		questionAnswer.questionAnswerID = questionAnswerID;
		questionAnswer.questionCardID = questionCardID;
		questionAnswer.pageNO = pageNO;
		questionAnswer.userID = userID;
		questionAnswer.userName = userName;
		questionAnswer.answerType = answerType;
		questionAnswer.answerTime = answerTime;
		questionAnswer.saveFile = saveFile;
		questionAnswer.fileSize = fileSize;
		questionAnswer.checkSum = checkSum;

		// 图片答案：本地文件不存在或校验不一致时加入下载队列
		if (answerType == 2 && fileSize > 0) {
			questionAnswer.localFile = JlhsApp.savePath + "homework/answer_" + homeworkID + "_" + userID + "_"
					+ answerType + "_" + pageNO + ".jpg";
			if (CommFuncs.getFileSize(questionAnswer.localFile) != fileSize) {
				if (StFileTrans.addFileTrans(1, 0, questionAnswer.localFile, questionAnswer.saveFile,
						questionAnswer.fileSize, questionAnswer, null, null, null, null, null) == null) {
					System.out.println("ERROR at addDbHomeworkAnswerCard: addFileTrans failure\n");
					questionAnswer.downloadFileState = 3;
				} else {
					questionAnswer.downloadFileState = 1;
				}
			} else {
				String localChecksum = CommFuncs.getFileChecksum(questionAnswer.localFile);
				if (localChecksum != null && localChecksum.equals(checkSum)) {
					questionAnswer.downloadFileState = 2;
				} else {
					if (StFileTrans.addFileTrans(1, 0, questionAnswer.localFile, questionAnswer.saveFile,
							questionAnswer.fileSize, questionAnswer, null, null, null, null, null) == null) {
						System.out.println("ERROR at addDbHomeworkAnswerCard: addFileTrans failure\n");
						questionAnswer.downloadFileState = 3;
					} else {
						questionAnswer.downloadFileState = 1;
					}
				}
			}
		}

		// 按答案类型从小到大排列
		if (answerCard.questionAnswerList.size() == 0) {
			answerCard.questionAnswerList.add(questionAnswer);
		} else {
			if (answerCard.questionAnswerList.get(answerCard.questionAnswerList.size() - 1).answerType <= answerType) {
				answerCard.questionAnswerList.add(questionAnswer);
			} else {
				for (int i = 0; i < answerCard.questionAnswerList.size(); i++) {
					if (answerCard.questionAnswerList.get(i).answerType >= answerType) {
						answerCard.questionAnswerList.add(i, questionAnswer);
						break;
					}
				}
			}
		}

		// A type 3 record raises correctState from 0 to 1 and leaves any other value alone.
		if (answerType == 3 && answerCard.correctState == 0) {
			answerCard.correctState = 1;
		}

		return answerCard;
	}

	
	/**
	 * Paper counterpart of addDbHomeworkAnswerCard, with two differences: every answer type with a
	 * non-empty file is checked against disk and queued with transfer kind 3, and no correctState
	 * is kept. Local names use the paperanswer_ prefix with questionPaperID, userID, answerType
	 * and pageNO.
	 */
	public static DbQuestionPaperAnswerCard addDbQuestionPaperAnswerCard(ArrayList<DbQuestionPaperAnswerCard> answerCardList,
			long questionPaperID, long answerUserID, long questionAnswerID, long questionCardID, int pageNO,
			long userID, String userName, int answerType, String answerTime,
			String saveFile, long fileSize, String checkSum) {
		int i;
			DbQuestionPaperAnswerCard answerCard = null;
			
			for (i=0; i<answerCardList.size(); i++) {
				DbQuestionPaperAnswerCard temp = answerCardList.get(i);
				if (temp.questionAnswerID == questionAnswerID) {
					answerCard = temp;
					break;
				}
			}
			
			if (answerCard == null) {
				answerCard = (new DbInterface()).new DbQuestionPaperAnswerCard();
				answerCard.questionPaperID = questionPaperID;
				answerCard.userID = answerUserID;
				answerCard.questionAnswerID = questionAnswerID;
				answerCard.pageNO = pageNO;
				answerCardList.add(answerCard);
			}
			
			DbQuestionAnswer questionAnswer = (new DbInterface()).new DbQuestionAnswer();
			
			questionAnswer.questionAnswerID = questionAnswerID;
			questionAnswer.questionCardID = questionCardID;
			questionAnswer.pageNO = pageNO;
			questionAnswer.userID = userID;
			questionAnswer.userName = userName;
			questionAnswer.answerType = answerType;
			questionAnswer.answerTime = answerTime;
			questionAnswer.saveFile = saveFile;
			questionAnswer.fileSize = fileSize;
			questionAnswer.checkSum = checkSum;
			
			if (fileSize > 0) {
				questionAnswer.localFile = JlhsApp.savePath +"homework/paperanswer_" + questionPaperID + "_" + userID + "_" + answerType + "_" + pageNO + ".jpg";
				
				if (CommFuncs.getFileSize(questionAnswer.localFile) != fileSize) {
					if (StFileTrans.addFileTrans(3, 
							0, questionAnswer.localFile, questionAnswer.saveFile, questionAnswer.fileSize, 
							questionAnswer, null, null, null, null, null) == null) {
						System.out.println("ERROR at addDbQuestionPaperAnswerCard: addFileTrans failure\n");
						questionAnswer.downloadFileState = 3;
					}
					else
						questionAnswer.downloadFileState = 1;
				}
				else {
					String localChecksum = CommFuncs.getFileChecksum(questionAnswer.localFile);
					if (localChecksum != null && localChecksum.equals(checkSum)) {
						questionAnswer.downloadFileState = 2;
					}
					else {
						if (StFileTrans.addFileTrans(3, 
								0, questionAnswer.localFile, questionAnswer.saveFile, questionAnswer.fileSize, 
								questionAnswer, null, null, null, null, null) == null) {
							System.out.println("ERROR at addDbQuestionPaperAnswerCard: addFileTrans failure\n");
							questionAnswer.downloadFileState = 3;
						}
						else
							questionAnswer.downloadFileState = 1;
					}
				}
			}
			
			// keep the answers ordered by answerType
			if (answerCard.questionAnswerList.size() == 0)
				answerCard.questionAnswerList.add(questionAnswer);
			else {
				if (answerCard.questionAnswerList.get(answerCard.questionAnswerList.size()-1).answerType <= answerType) {
					answerCard.questionAnswerList.add(questionAnswer);
				}
				else {
					for (i=0; i<answerCard.questionAnswerList.size(); i++) {
						DbQuestionAnswer temp = answerCard.questionAnswerList.get(i);
						if (temp.answerType >= answerType) {
							answerCard.questionAnswerList.add(i, questionAnswer);
							break;
						}
					}
				}
			}
			return answerCard;
	}
	
	/**
	 * Appends without ordering. The caculate methods order the lines by begLineNO when they join
	 * them to cards.
	 */
	public static DbQuestionAnswerLine addDbQuestionAnswerLine(ArrayList<DbQuestionAnswerLine> answerLineList, 
			long questionCardLineID, long questionAnswerID, long questionCardID, int itemType, int pageNO,
			int begLineNO, int endLineNO, int realAreaLeft, int realAreaTop, int realAreaWidth, int realAreaHeight
			) {
		DbQuestionAnswerLine answerLine = (new DbInterface()).new DbQuestionAnswerLine();
		
		answerLine.questionCardLineID = questionCardLineID;
		answerLine.questionAnswerID = questionAnswerID;
		answerLine.questionCardID = questionCardID;
		answerLine.itemType = itemType;
		answerLine.pageNO = pageNO;
		answerLine.begLineNO = begLineNO;
		answerLine.endLineNO = endLineNO;
		answerLine.realAreaLeft = realAreaLeft;
		answerLine.realAreaTop = realAreaTop;
		answerLine.realAreaWidth = realAreaWidth;
		answerLine.realAreaHeight = realAreaHeight;
		
		answerLineList.add(answerLine);
		return answerLine;
	}
	
	/**
	 * Appends without ordering; the caculate methods later order the items by itemSeq inside their
	 * line.
	 */
	public static DbQuestionAnswerItem addDbQuestionAnswerItem(ArrayList<DbQuestionAnswerItem> answerItemList, 
			long questionCardItemID, long questionCardLineID, long questionAnswerID, 
			int realAreaLeft, int realAreaTop, int realAreaWidth, int realAreaHeight,
			int isCorrect, float score, int itemSeq) {
		DbQuestionAnswerItem answerItem = (new DbInterface()).new DbQuestionAnswerItem();
		
		answerItem.questionCardItemID = questionCardItemID;
		answerItem.questionCardLineID = questionCardLineID;
		answerItem.questionAnswerID = questionAnswerID;
		answerItem.realAreaLeft = realAreaLeft;
		answerItem.realAreaTop = realAreaTop;
		answerItem.realAreaWidth = realAreaWidth;
		answerItem.realAreaHeight = realAreaHeight;
		answerItem.isCorrect = isCorrect;
		answerItem.score = score;
		answerItem.itemSeq = itemSeq;

		answerItemList.add(answerItem);
		return answerItem;
	}
	
	/**
	 * Appends without ordering; the caculate methods later order the selects by selectSeq inside
	 * their item.
	 */
	public static DbQuestionAnswerSelect addDbQuestionAnswerSelect(ArrayList<DbQuestionAnswerSelect> answerSelectList, 
			long questionCardSelectID, long questionCardItemID, long questionCardLineID, long questionAnswerID, 
			int realAreaCenterX, int realAreaCenterY, int isSelected, int selectSeq) {
		DbQuestionAnswerSelect answerSelect = (new DbInterface()).new DbQuestionAnswerSelect();
		
		answerSelect.questionCardSelectID = questionCardSelectID;
		answerSelect.questionCardItemID = questionCardItemID;
		answerSelect.questionCardLineID = questionCardLineID;
		answerSelect.questionAnswerID = questionAnswerID;
		answerSelect.realAreaCenterX = realAreaCenterX;
		answerSelect.realAreaCenterY = realAreaCenterY;
		answerSelect.isSelected = isSelected;
		answerSelect.selectSeq = selectSeq;
	
		answerSelectList.add(answerSelect);
		return answerSelect;
	}
	
	/**
	 * Joins a homework reply's lines to cards, items to lines and selects to items, keeping each
	 * child list ascending. A child equal to the current last entry is appended, while one
	 * inserted mid-list goes before its first equal. Example: begLineNO 1, 5, 8 plus a new 5 gives
	 * 1, new 5, 5, 8. Rows whose parent is missing are dropped.
	 */
	public static void caculateQuestionAnswerInfo(ArrayList<DbHomeworkAnswerCard> answerCardList, 
			ArrayList<DbQuestionAnswerLine> answerLineList, 
			ArrayList<DbQuestionAnswerItem> answerItemList,
			ArrayList<DbQuestionAnswerSelect> answerSelectList) {
		 int i, j;
		 
		 //建立的Hashtable
		 Hashtable<Long, DbHomeworkAnswerCard> hashAnswerCard = new Hashtable<Long, DbHomeworkAnswerCard>();
		 Hashtable<String, DbQuestionAnswerLine> hashAnswerLine = new Hashtable<String, DbQuestionAnswerLine>();
		 Hashtable<String, DbQuestionAnswerItem> hashAnswerItem = new Hashtable<String, DbQuestionAnswerItem>();
		 
		 // With duplicate questionAnswerID values, put keeps the last card, and only that card
		 // receives lines. Lines and items are keyed with their questionAnswerID too, since two
		 // pages of one card in the same reply share their line and item IDs.
		 for (i=0; i<answerCardList.size(); i++) {
			 DbHomeworkAnswerCard temp = answerCardList.get(i);
			 hashAnswerCard.put(temp.questionAnswerID, temp);
		 }
		 
		 for (i=0; i<answerLineList.size(); i++) {
			 DbQuestionAnswerLine temp = answerLineList.get(i);
			 hashAnswerLine.put(temp.questionCardLineID + "_" + temp.questionAnswerID, temp);
		 }
		 
		 for (i=0; i<answerItemList.size(); i++) {
			 DbQuestionAnswerItem temp = answerItemList.get(i);
			 hashAnswerItem.put(temp.questionCardItemID + "_" + temp.questionAnswerID, temp);
		 }

		 // The lines pass runs before the items pass, and the items pass before the selects pass;
		 // the hash tables were filled up front, so a child can join a parent met later in the
		 // reply.
		 for (i=0; i<answerLineList.size(); i++) {
			 DbQuestionAnswerLine answerLine = answerLineList.get(i);
			 
			 DbHomeworkAnswerCard answerCard = hashAnswerCard.get(answerLine.questionAnswerID);
			 if (answerCard != null) {
				 if (answerCard.questionAnserLineList.size() == 0)
					 answerCard.questionAnserLineList.add(answerLine);
				 else {
					 if (answerCard.questionAnserLineList.get(answerCard.questionAnserLineList.size()-1).begLineNO <= answerLine.begLineNO) {
						 answerCard.questionAnserLineList.add(answerLine);
					 }
					 else {
						 for (j=0; j<answerCard.questionAnserLineList.size(); j++) {
							 DbQuestionAnswerLine temp = answerCard.questionAnserLineList.get(j);
							 if (temp.begLineNO >= answerLine.begLineNO) {
								 answerCard.questionAnserLineList.add(j, answerLine);
								 break;
							 }
						 }
					 }
				 }
			 }
		}
		 
		// Items go to their line by questionCardLineID and questionAnswerID and are ordered by itemSeq.
		for (i=0; i<answerItemList.size(); i++) {
			DbQuestionAnswerItem answerItem = answerItemList.get(i);
			DbQuestionAnswerLine answerLine = hashAnswerLine.get(answerItem.questionCardLineID + "_" + answerItem.questionAnswerID);
		
			if (answerLine != null) {
				if (answerLine.questionAnserItemList.size() == 0)
					answerLine.questionAnserItemList.add(answerItem);
				else {
					if (answerLine.questionAnserItemList.get(answerLine.questionAnserItemList.size()-1).itemSeq <= answerItem.itemSeq) {
						answerLine.questionAnserItemList.add(answerItem);
					}
					else {
						for (j=0; j<answerLine.questionAnserItemList.size(); j++) {
							 DbQuestionAnswerItem temp = answerLine.questionAnserItemList.get(j);
							 if (temp.itemSeq >= answerItem.itemSeq) {
								 answerLine.questionAnserItemList.add(j, answerItem);
								 break;
							 }
						 }
				    }
				}
			}
		}
		
		// Selects go to their item by questionCardItemID and questionAnswerID and are ordered by selectSeq.
		for (i=0; i<answerSelectList.size(); i++) {
			DbQuestionAnswerSelect answerSelect = answerSelectList.get(i);
			DbQuestionAnswerItem answerItem = hashAnswerItem.get(answerSelect.questionCardItemID + "_" + answerSelect.questionAnswerID);
		
			if (answerItem != null) {
				if (answerItem.questionAnserSelectList.size() == 0)
					answerItem.questionAnserSelectList.add(answerSelect);
				else {
					if (answerItem.questionAnserSelectList.get(answerItem.questionAnserSelectList.size()-1).selectSeq <= answerSelect.selectSeq) {
						answerItem.questionAnserSelectList.add(answerSelect);
					}
					else {
						for (j=0; j<answerItem.questionAnserSelectList.size(); j++) {
							 DbQuestionAnswerSelect temp = answerItem.questionAnserSelectList.get(j);
							 if (temp.selectSeq >= answerSelect.selectSeq) {
								 answerItem.questionAnserSelectList.add(j, answerSelect);
								 break;
							 }
						 }
				    }
				}
			}
		}
	}
	
	/**
	 * Moves reply cards into their submits under the write lock and sets each submit reached to
	 * getAnswerCardState 2. Pages are merged in order but never replaced: a card for a page the
	 * submit already has is added next to it, and later page lookups return whichever comes first.
	 */
	public static void relationHomeworkSubmitAnswerCard(ArrayList<DbHomeworkAnswerCard> answerCardList) {		
		 int i, j;
		 DbHomework homework;
		 DbHomeworkSubmit homeworkSubmit;
		 
		 Transaction.homeworkLock.writeLock().lock();
		 
		 for (i=0; i<answerCardList.size(); i++) {
			 DbHomeworkAnswerCard answerCard = answerCardList.get(i);
			 
			 homework = getHomeworkWithoutLock(answerCard.homeworkID);
			 if (homework != null) {
				 homeworkSubmit = getHomeworkSubmitWithoutLock(homework, answerCard.userID);
				 
				 if (homeworkSubmit != null) {
					 homeworkSubmit.getAnswerCardState = 2;
					 if (homeworkSubmit.answerCardList.size() == 0)
						 homeworkSubmit.answerCardList.add(answerCard);
					 else {
						 if (homeworkSubmit.answerCardList.get(homeworkSubmit.answerCardList.size()-1).pageNO <= answerCard.pageNO) {
							 homeworkSubmit.answerCardList.add(answerCard);							 
						 }
						 else {
							for (j=0; j<homeworkSubmit.answerCardList.size(); j++) {
								DbHomeworkAnswerCard temp = homeworkSubmit.answerCardList.get(j);
								 if (temp.pageNO >= answerCard.pageNO) {
									 homeworkSubmit.answerCardList.add(j, answerCard);
									 break;
								 }
							}
						 }
					}
				}
			}
		 }
		 
		 Transaction.homeworkLock.writeLock().unlock();
	}
	
	
	/**
	 * Paper version of caculateQuestionAnswerInfo, but lines and items are keyed by their card
	 * line and card item IDs alone. When two rows in one reply share those IDs, the later row wins
	 * the hash and receives all the children.
	 */
	public static void caculateQuestionPaperQuestionAnswerInfo(ArrayList<DbQuestionPaperAnswerCard> answerCardList, 
			ArrayList<DbQuestionAnswerLine> answerLineList, 
			ArrayList<DbQuestionAnswerItem> answerItemList,
			ArrayList<DbQuestionAnswerSelect> answerSelectList) {
		 int i, j;
		 
		 //建立的Hashtable
		 Hashtable<Long, DbQuestionPaperAnswerCard> hashAnswerCard = new Hashtable<Long, DbQuestionPaperAnswerCard>();
		 Hashtable<Long, DbQuestionAnswerLine> hashAnswerLine = new Hashtable<Long, DbQuestionAnswerLine>();
		 Hashtable<Long, DbQuestionAnswerItem> hashAnswerItem = new Hashtable<Long, DbQuestionAnswerItem>();
		 
		 for (i=0; i<answerCardList.size(); i++) {
			 DbQuestionPaperAnswerCard temp = answerCardList.get(i);
			 hashAnswerCard.put(temp.questionAnswerID, temp);
		 }
		 
		 for (i=0; i<answerLineList.size(); i++) {
			 DbQuestionAnswerLine temp = answerLineList.get(i);
			 hashAnswerLine.put(temp.questionCardLineID, temp);
		 }
		 
		 for (i=0; i<answerItemList.size(); i++) {
			 DbQuestionAnswerItem temp = answerItemList.get(i);
			 hashAnswerItem.put(temp.questionCardItemID, temp);
		 }

		 for (i=0; i<answerLineList.size(); i++) {
			 DbQuestionAnswerLine answerLine = answerLineList.get(i);
			 
			 DbQuestionPaperAnswerCard answerCard = hashAnswerCard.get(answerLine.questionAnswerID);
			 if (answerCard != null) {
				 if (answerCard.questionAnserLineList.size() == 0)
					 answerCard.questionAnserLineList.add(answerLine);
				 else {
					 if (answerCard.questionAnserLineList.get(answerCard.questionAnserLineList.size()-1).begLineNO <= answerLine.begLineNO) {
						 answerCard.questionAnserLineList.add(answerLine);
					 }
					 else {
						 for (j=0; j<answerCard.questionAnserLineList.size(); j++) {
							 DbQuestionAnswerLine temp = answerCard.questionAnserLineList.get(j);
							 if (temp.begLineNO >= answerLine.begLineNO) {
								 answerCard.questionAnserLineList.add(j, answerLine);
								 break;
							 }
						 }
					 }
				 }
			 }
		}
		 
		for (i=0; i<answerItemList.size(); i++) {
			DbQuestionAnswerItem answerItem = answerItemList.get(i);
			DbQuestionAnswerLine answerLine = hashAnswerLine.get(answerItem.questionCardLineID);
		
			if (answerLine != null) {
				if (answerLine.questionAnserItemList.size() == 0)
					answerLine.questionAnserItemList.add(answerItem);
				else {
					if (answerLine.questionAnserItemList.get(answerLine.questionAnserItemList.size()-1).itemSeq <= answerItem.itemSeq) {
						answerLine.questionAnserItemList.add(answerItem);
					}
					else {
						for (j=0; j<answerLine.questionAnserItemList.size(); j++) {
							 DbQuestionAnswerItem temp = answerLine.questionAnserItemList.get(j);
							 if (temp.itemSeq >= answerItem.itemSeq) {
								 answerLine.questionAnserItemList.add(j, answerItem);
								 break;
							 }
						 }
				    }
				}
			}
		}
		
		for (i=0; i<answerSelectList.size(); i++) {
			DbQuestionAnswerSelect answerSelect = answerSelectList.get(i);
			DbQuestionAnswerItem answerItem = hashAnswerItem.get(answerSelect.questionCardItemID);
		
			if (answerItem != null) {
				if (answerItem.questionAnserSelectList.size() == 0)
					answerItem.questionAnserSelectList.add(answerSelect);
				else {
					if (answerItem.questionAnserSelectList.get(answerItem.questionAnserSelectList.size()-1).selectSeq <= answerSelect.selectSeq) {
						answerItem.questionAnserSelectList.add(answerSelect);
					}
					else {
						for (j=0; j<answerItem.questionAnserSelectList.size(); j++) {
							 DbQuestionAnswerSelect temp = answerItem.questionAnserSelectList.get(j);
							 if (temp.selectSeq >= answerSelect.selectSeq) {
								 answerItem.questionAnserSelectList.add(j, answerSelect);
								 break;
							 }
						 }
				    }
				}
			}
		}
	}
	
	/**
	 * Attaches cards to their paper in myquestionPaperList in pageNO order and sets that paper's
	 * getAnswerCardState to 2. Cards for unknown papers are dropped, and a same-page card is kept
	 * next to the existing one.
	 */
	public static void relationQuestionPaperAnswerCard(ArrayList<DbQuestionPaperAnswerCard> answerCardList) {		
		 int i, j;
		 DbQuestionPaper questionPaper;
		 
		 Transaction.myquestionPaperLock.writeLock().lock();
		 
		 for (i=0; i<answerCardList.size(); i++) {
			 DbQuestionPaperAnswerCard answerCard = answerCardList.get(i);
			 
			 questionPaper = getMyQuestionPaperWithoutLock(answerCard.questionPaperID);
			 if (questionPaper != null) {
				 questionPaper.getAnswerCardState = 2;
				 if (questionPaper.answerCardList.size() == 0)
					 questionPaper.answerCardList.add(answerCard);
				 else {
					 if (questionPaper.answerCardList.get(questionPaper.answerCardList.size()-1).pageNO <= answerCard.pageNO) {
						 questionPaper.answerCardList.add(answerCard);							 
					 }
					 else {
						for (j=0; j<questionPaper.answerCardList.size(); j++) {
							DbQuestionPaperAnswerCard temp = questionPaper.answerCardList.get(j);
							 if (temp.pageNO >= answerCard.pageNO) {
								 questionPaper.answerCardList.add(j, answerCard);
								 break;
							 }
						}
					 }
				}
			}
		 }
		 
		 Transaction.myquestionPaperLock.writeLock().unlock();
	}

    /**
     * For each listed homework, marks every submit not already at state 2 as failed (3), so
     * submits that did receive cards keep their success.
     */
    public static void setGetHomeworkSubmitAnswerCardError(ArrayList<Long> homeowrkIDList){

        //write lock
        Transaction.homeworkLock.writeLock().lock();
        for(int i = 0; i < homeowrkIDList.size(); i++){
            for(int j = 0; j < Transaction.homeworkList.size(); j++){
                DbHomework homework = Transaction.homeworkList.get(j);

                if(homework.homeworkID == homeowrkIDList.get(i)){
                    for(int k = 0; k < homework.homeworkSubmitList.size(); k++){
                        DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(k);

                        if(homeworkSubmit.getAnswerCardState != 2){
                            homeworkSubmit.getAnswerCardState = 3;
                        }
                    }
                }
            }
        }
        Transaction.homeworkLock.writeLock().unlock();
    }


    /**
     * Paper version: each listed paper moves to state 3 unless its cards were already recorded as
     * received (2).
     */
    public static void setGetQuestionPaperAnswerCardError(ArrayList<Long> questionPaperIDList){

        // write lock
        Transaction.myquestionPaperLock.writeLock().lock();
        for(int i = 0; i < questionPaperIDList.size(); i++){
            for(int j = 0; j < Transaction.myquestionPaperList.size(); j++){
                DbQuestionPaper paper = Transaction.myquestionPaperList.get(j);

                if(paper.questionPaperID == questionPaperIDList.get(i)){
                    if (paper.getAnswerCardState != 2) {
                        paper.getAnswerCardState = 3;
                    }
                }
            }
        }

        Transaction.myquestionPaperLock.writeLock().unlock();
    }

    /**
     * Marks every submit of each listed homework as state 2, including submits that received no
     * cards. This lets checkHomeworkAnswerCardCanCommit pass for them.
     */
    public static void setGetHomeworkSubmitAnswerCardOK(ArrayList<Long> homeowrkIDList){
        //write lock
        Transaction.homeworkLock.writeLock().lock();
        for(int i = 0; i < homeowrkIDList.size(); i++){
            for(int j = 0; j < Transaction.homeworkList.size(); j++){
                DbHomework homework = Transaction.homeworkList.get(j);

                if(homework.homeworkID == homeowrkIDList.get(i)){
                    for(int k = 0; k < homework.homeworkSubmitList.size(); k++){
                        DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(k);

                        homeworkSubmit.getAnswerCardState = 2;
                    }
                }
            }
        }
        Transaction.homeworkLock.writeLock().unlock();
    }

    /**
     * Marks each listed paper's answer-card state 2, whether or not any card arrived for it.
     */
    public static void setGetQuestionPaperAnswerCardOK(ArrayList<Long> questionPaperIDList){
        // write lock
        Transaction.myquestionPaperLock.writeLock().lock();
        for(int i = 0; i < questionPaperIDList.size(); i++){
            for(int j = 0; j < Transaction.myquestionPaperList.size(); j++){
                DbQuestionPaper paper = Transaction.myquestionPaperList.get(j);

                if (paper.questionPaperID == questionPaperIDList.get(i)) {
                    paper.getAnswerCardState = 2;
                }
            }
        }

        Transaction.myquestionPaperLock.writeLock().unlock();
    }


    /**
     * Builds or refreshes one page's local answer tree from the template. Returns 2 when no
     * template is attached, 1 when the submit is already at state 2 or above, and otherwise 0,
     * including when no template page has this pageNO, in which case nothing changes. The caller
     * is expected to hold homeworkLock's write lock, because shared lists are edited.
     */
    public static int generateHomeworkAnswerCardWithoutLock(DbHomework homework, DbHomeworkSubmit homeworkSubmit, int pageNO){

        if(homework.questionCard == null){
            return 2;
        }

        if(homeworkSubmit.state >= 2){
            return 1;
        }

        for(int i = 0; i < homework.questionCard.questionCardPageList.size(); i++){
            DbQuestionCardPage questionCardPage = homework.questionCard.questionCardPageList.get(i);

            if(questionCardPage.pageNO == pageNO){
                DbHomeworkAnswerCard homeworkAnswerCard = getDbHomeworkAnswerCardWithoutLock(homeworkSubmit, questionCardPage.pageNO);

                // A missing page card is created with questionAnswerID 0 and inserted in pageNO
                // order before the first card with an equal or larger page.
                if(homeworkAnswerCard == null){
                    homeworkAnswerCard = (new DbInterface()).new DbHomeworkAnswerCard();
                    homeworkAnswerCard.homeworkID = homeworkSubmit.homeworkID;
                    homeworkAnswerCard.userID = homeworkSubmit.userID;
                    homeworkAnswerCard.questionAnswerID = 0;
                    homeworkAnswerCard.pageNO = questionCardPage.pageNO;
                    homeworkAnswerCard.correctState = 0;

                    if(homeworkSubmit.answerCardList.size() == 0){
                        homeworkSubmit.answerCardList.add(homeworkAnswerCard);
                    }
                    else if(homeworkSubmit.answerCardList.get(homeworkSubmit.answerCardList.size() - 1).pageNO > homeworkAnswerCard.pageNO){
                        for(int j = 0; j < homeworkSubmit.answerCardList.size(); j++){
                            if(homeworkSubmit.answerCardList.get(j).pageNO >= homeworkAnswerCard.pageNO){
                                homeworkSubmit.answerCardList.add(j, homeworkAnswerCard);
                                break;
                            }
                        }
                    }
                    else{
                        homeworkSubmit.answerCardList.add(homeworkAnswerCard);
                    }
                }

                // Existing records of types 1 and 2 are reused untouched, so repeated calls do not
                // duplicate them. New ones take the card's questionCardID and the submit's user
                // and start with questionAnswerID 0.
                DbQuestionAnswer questionAnswer1 = null;
                for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                    if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 1){
                        questionAnswer1 = homeworkAnswerCard.questionAnswerList.get(j);
                        break;
                    }
                }

                if(questionAnswer1 == null){
                    questionAnswer1 = (new DbInterface()).new DbQuestionAnswer();
                    questionAnswer1.questionAnswerID = 0;
                    questionAnswer1.questionCardID =  homework.questionCard.questionCardID;
                    questionAnswer1.pageNO = questionCardPage.pageNO;
                    questionAnswer1.userID = homeworkSubmit.userID;
                    questionAnswer1.userName = homeworkSubmit.userName;
                    questionAnswer1.answerType  = 1;

                    if(homeworkAnswerCard.questionAnswerList.size() == 0){
                        homeworkAnswerCard.questionAnswerList.add(questionAnswer1);
                    }
                    else if(homeworkAnswerCard.questionAnswerList.get(homeworkAnswerCard.questionAnswerList.size() - 1).answerType > questionAnswer1.answerType){
                        for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                            if(homeworkAnswerCard.questionAnswerList.get(j).answerType >= questionAnswer1.answerType){
                                homeworkAnswerCard.questionAnswerList.add(j, questionAnswer1);
                                break;
                            }
                        }
                    }
                    else
                        homeworkAnswerCard.questionAnswerList.add(questionAnswer1);
                }

                DbQuestionAnswer questionAnswer2 = null;
                for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                    if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 2){
                        questionAnswer2 = homeworkAnswerCard.questionAnswerList.get(j);
                        break;
                    }
                }

                if(questionAnswer2 == null){
                    questionAnswer2 = (new DbInterface()).new DbQuestionAnswer();
                    questionAnswer2.questionAnswerID = 0;
                    questionAnswer2.questionCardID =  homework.questionCard.questionCardID;
                    questionAnswer2.pageNO = questionCardPage.pageNO;
                    questionAnswer2.userID =  homeworkSubmit.userID;
                    questionAnswer2.userName =  homeworkSubmit.userName;
                    questionAnswer2.answerType  = 2;

                    if(homeworkAnswerCard.questionAnswerList.size() == 0){
                        homeworkAnswerCard.questionAnswerList.add(questionAnswer2);

                    }
                    else if(homeworkAnswerCard.questionAnswerList.get(homeworkAnswerCard.questionAnswerList.size() - 1).answerType > questionAnswer2.answerType){
                        for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                            if(homeworkAnswerCard.questionAnswerList.get(j).answerType >= questionAnswer2.answerType){
                                homeworkAnswerCard.questionAnswerList.add(j, questionAnswer2);
                                break;
                            }
                        }
                    }
                    else
                        homeworkAnswerCard.questionAnswerList.add(questionAnswer2);
                }


                // Each template line is matched by questionCardLineID. A match only has its area
                // refreshed from the template; a miss creates an answer line with questionAnswerID
                // 0, inserted by begLineNO.
                for(int j = 0; j < questionCardPage.questionCardLineList.size(); j++){
                    DbQuestionCardLine questionCardLine = questionCardPage.questionCardLineList.get(j);
                    DbQuestionAnswerLine questionAnswerLine = null;
                    for(int k = 0; k < homeworkAnswerCard.questionAnserLineList.size(); k++){
                        if(homeworkAnswerCard.questionAnserLineList.get(k).questionCardLineID == questionCardLine.questionCardLineID){
                            questionAnswerLine = homeworkAnswerCard.questionAnserLineList.get(k);
                            break;
                        }
                    }

                    if(questionAnswerLine != null){
                        questionAnswerLine.realAreaLeft = questionCardLine.areaLeft;
                        questionAnswerLine.realAreaTop = questionCardLine.areaTop;
                        questionAnswerLine.realAreaWidth = questionCardLine.areaWidth;
                        questionAnswerLine.realAreaHeight = questionCardLine.areaHeight;
                    }
                    else{
                        questionAnswerLine = (new DbInterface()).new DbQuestionAnswerLine();
                        questionAnswerLine.questionCardLineID = questionCardLine.questionCardLineID;
                        questionAnswerLine.questionCardID = questionCardLine.questionCardID;
                        questionAnswerLine.questionAnswerID = 0;
                        questionAnswerLine.itemType = questionCardLine.itemType;
                        questionAnswerLine.pageNO = questionCardLine.pageNO;
                        questionAnswerLine.begLineNO = questionCardLine.begLineNO;
                        questionAnswerLine.endLineNO = questionCardLine.endLineNO;
                        questionAnswerLine.realAreaLeft = questionCardLine.areaLeft;
                        questionAnswerLine.realAreaTop = questionCardLine.areaTop;
                        questionAnswerLine.realAreaWidth = questionCardLine.areaWidth;
                        questionAnswerLine.realAreaHeight = questionCardLine.areaHeight;

                        if(homeworkAnswerCard.questionAnserLineList.size() == 0){
                            homeworkAnswerCard.questionAnserLineList.add(questionAnswerLine);
                        }
                        else if(homeworkAnswerCard.questionAnserLineList.get(homeworkAnswerCard.questionAnserLineList.size() - 1).begLineNO > questionAnswerLine.begLineNO){
                            for(int k = 0; k < homeworkAnswerCard.questionAnserLineList.size(); k++){
                                if(homeworkAnswerCard.questionAnserLineList.get(k).begLineNO >= questionAnswerLine.begLineNO){
                                    homeworkAnswerCard.questionAnserLineList.add(k, questionAnswerLine);
                                    break;
                                }
                            }
                        }
                        else{
                            homeworkAnswerCard.questionAnserLineList.add(questionAnswerLine);
                        }
                    }


                    // Items and then selects are matched the same way, by card item ID and card
                    // select ID. Existing items keep isCorrect and score, and existing selects
                    // keep isSelected, so regenerating does not wipe a student's marks.
                    for(int k = 0; k < questionCardLine.questionCardItemList.size(); k++){
                        DbQuestionCardItem questionCardItem = questionCardLine.questionCardItemList.get(k);
                        DbQuestionAnswerItem questionAnswerItem = null;

                        for(int m = 0; m < questionAnswerLine.questionAnserItemList.size(); m++){
                            if(questionAnswerLine.questionAnserItemList.get(m).questionCardItemID == questionCardItem.questionCardItemID){
                                questionAnswerItem = questionAnswerLine.questionAnserItemList.get(m);
                                break;
                            }
                        }

                        if(questionAnswerItem != null){
                            questionAnswerItem.realAreaLeft = questionCardItem.areaLeft;
                            questionAnswerItem.realAreaTop = questionCardItem.areaTop;
                            questionAnswerItem.realAreaWidth = questionCardItem.areaWidth;
                            questionAnswerItem.realAreaHeight = questionCardItem.areaHeight;
                        }
                        else{
                            questionAnswerItem = (new DbInterface()).new DbQuestionAnswerItem();
                            questionAnswerItem.questionCardItemID = questionCardItem.questionCardItemID;
                            questionAnswerItem.questionCardLineID = questionCardItem.questionCardLineID;
                            questionAnswerItem.questionAnswerID = 0;
                            questionAnswerItem.realAreaLeft = questionCardItem.areaLeft;
                            questionAnswerItem.realAreaTop = questionCardItem.areaTop;
                            questionAnswerItem.realAreaWidth = questionCardItem.areaWidth;
                            questionAnswerItem.realAreaHeight = questionCardItem.areaHeight;
                            questionAnswerItem.isCorrect = 0;
                            questionAnswerItem.score = 0.0F;
                            questionAnswerItem.itemSeq = questionCardItem.itemSeq;

                            if(questionAnswerLine.questionAnserItemList.size() == 0){
                                questionAnswerLine.questionAnserItemList.add(questionAnswerItem);
                            }
                            else if(questionAnswerLine.questionAnserItemList.get(questionAnswerLine.questionAnserItemList.size() -1).itemSeq > questionAnswerItem.itemSeq){
                                for(int m = 0; m < questionAnswerLine.questionAnserItemList.size(); m++){
                                    if(questionAnswerLine.questionAnserItemList.get(m).itemSeq >= questionAnswerItem.itemSeq){
                                        questionAnswerLine.questionAnserItemList.add(m, questionAnswerItem);
                                        break;
                                    }
                                }
                            }
                            else{
                                questionAnswerLine.questionAnserItemList.add(questionAnswerItem);
                            }
                        }

                        for(int m = 0; m < questionCardItem.questionCardSelectList.size(); m++){
                            DbQuestionCardSelect questionCardSelect = questionCardItem.questionCardSelectList.get(m);
                            DbQuestionAnswerSelect questionAnswerSelect = null;
                            for(int n = 0; n < questionAnswerItem.questionAnserSelectList.size(); n++){
                                if(questionAnswerItem.questionAnserSelectList.get(n).questionCardSelectID == questionCardSelect.questionCardSelectID){
                                    questionAnswerSelect = questionAnswerItem.questionAnserSelectList.get(n);
                                    break;
                                }
                            }

                            if(questionAnswerSelect != null){
                                questionAnswerSelect.realAreaCenterX = questionCardSelect.areaCenterX;
                                questionAnswerSelect.realAreaCenterY = questionCardSelect.areaCenterY;
                            }
                            else{

                                questionAnswerSelect = (new DbInterface()).new DbQuestionAnswerSelect();
                                questionAnswerSelect.questionCardSelectID = questionCardSelect.questionCardSelectID;
                                questionAnswerSelect.questionCardItemID = questionCardSelect.questionCardItemID;
                                // The select takes its line ID from the answer item, because the
                                // template select record has no line ID.
                                questionAnswerSelect.questionCardLineID = questionAnswerItem.questionCardLineID;
                                questionAnswerSelect.questionAnswerID = 0;
                                questionAnswerSelect.realAreaCenterX = questionCardSelect.areaCenterX;
                                questionAnswerSelect.realAreaCenterY = questionCardSelect.areaCenterY;
                                questionAnswerSelect.isSelected = 0;
                                questionAnswerSelect.selectSeq = questionCardSelect.selectSeq;

                                if(questionAnswerItem.questionAnserSelectList.size() == 0){
                                    questionAnswerItem.questionAnserSelectList.add(questionAnswerSelect);
                                }
                                else if(questionAnswerItem.questionAnserSelectList.get(questionAnswerItem.questionAnserSelectList.size() - 1).selectSeq > questionAnswerSelect.selectSeq){
                                    for(int n = 0; n < questionAnswerItem.questionAnserSelectList.size(); n++){
                                        if(questionAnswerItem.questionAnserSelectList.get(n).selectSeq >= questionAnswerSelect.selectSeq){
                                            questionAnswerItem.questionAnserSelectList.add(n, questionAnswerSelect);
                                            break;
                                        }
                                    }
                                }
                                else{
                                    questionAnswerItem.questionAnserSelectList.add(questionAnswerSelect);
                                }
                            }
                        }
                    }
                }
            }
        }

        return 0;
    }


    // 判断答卷是否已经准备好了用来批改
    public static int checkHomeworkAnswerCardCanCommit(DbHomework homework, DbHomeworkSubmit homeworkSubmit){

        // Returns 1 only when the template is attached (state 2), the submit's cards are fetched
        // (state 2), and no type-2 record on any page is downloading (1) or failed (3). States 0
        // and 2 both pass, so a record that never needed a download does not block.
        Transaction.homeworkLock.readLock().lock();

        if(homework.getQuestionCardState != 2 || homework.questionCard == null){
            Transaction.homeworkLock.readLock().unlock();
            return 0;
        }
        if(homeworkSubmit.getAnswerCardState != 2){
            Transaction.homeworkLock.readLock().unlock();
            return 0;
        }

        for(int i = 0; i < homeworkSubmit.answerCardList.size(); i++){
            DbHomeworkAnswerCard homeworkAnswerCard = homeworkSubmit.answerCardList.get(i);
            for(int j = 0; j < homeworkAnswerCard.questionAnswerList.size(); j++){
                DbQuestionAnswer homeworkQuestionAnswer = homeworkAnswerCard.questionAnswerList.get(j);
                if(homeworkQuestionAnswer.answerType != 2){
                    continue;
                }
                if(homeworkQuestionAnswer.downloadFileState == 1 || homeworkQuestionAnswer.downloadFileState == 3){
                    Transaction.homeworkLock.readLock().unlock();
                    return 0;
                }
            }
        }
        Transaction.homeworkLock.readLock().unlock();
        return 1;
    }
	
	//设置作业提交图片的传输状态和数据状态
	public static void setCommitHomeworkSubmitDataState(
	    DbHomework dbHomework,
	    DbHomeworkSubmit dbHomeworkSubmit,
		int pageNO,
		long questionAnswerID,
		String answerFileID,
		String correctFileID,
		int uploadDataState,
		int nResultCode) {
		// Handles the server's reply to one page's data upload. The page card is found by pageNO;
		// without it the call changes nothing and posts no message.
		int i, j, k;
		DbHomeworkAnswerCard dbHomeworkAnswerCard;
		DbQuestionAnswer dbQuestionAnswer;
		DbQuestionAnswerLine dbQuestionAnswerLine;
		DbQuestionAnswerItem dbQuestionAnswerItem;
		DbQuestionAnswerSelect dbQuestionAnswerSelect;
		
		Transaction.homeworkLock.writeLock().lock();
		
		dbHomeworkAnswerCard = null;
		
		for (i = 0; i < dbHomeworkSubmit.answerCardList.size(); i++) {
			if (dbHomeworkSubmit.answerCardList.get(i).pageNO == pageNO) {
				dbHomeworkAnswerCard = dbHomeworkSubmit.answerCardList.get(i);
				break;				
			}
		} //for (i = 0; i < dbHomeworkSubmit.answerCardList.size(); i++)
		
		if (dbHomeworkAnswerCard == null) {
			Transaction.homeworkLock.writeLock().unlock();
			return;
		}
		
		// State 2 means success. The server's questionAnswerID is stamped on the card, its media
		// records and every line, item and select. Records of type 1 and 2 get their server file
		// IDs and are queued for upload. The card's uploadFileState of 1 then waits until
		// checkCommitHomeworkSubmitUploadState finds no pending file.
		if (uploadDataState == 2) {
			dbHomeworkAnswerCard.questionAnswerID = questionAnswerID;
			dbHomeworkAnswerCard.uploadDataState = uploadDataState;
			dbHomeworkAnswerCard.uploadFileState = 1;
			
			for (i = 0; i < dbHomeworkAnswerCard.questionAnswerList.size(); i++) {
				dbQuestionAnswer = dbHomeworkAnswerCard.questionAnswerList.get(i);
				dbQuestionAnswer.questionAnswerID = questionAnswerID;
				
				if (dbQuestionAnswer.answerType == 1) {          //作业答图设置保存文件名称和开始传输
					
					//设置保存文件名
					dbQuestionAnswer.saveFile = answerFileID;
					
					//设置增加文件传输
					if (StFileTrans.addFileTrans(2,
							    1,
								dbQuestionAnswer.localFile,                     //本地文件名称
								dbQuestionAnswer.saveFile,                      //服务器保存名称
								dbQuestionAnswer.fileSize,                      //文件大小
								dbQuestionAnswer,                               //答案夹带的信息
								dbHomeworkAnswerCard,                           //答案卡夹带的信息
								dbHomework,                                     //作业夹带的信息
								dbHomeworkSubmit,                               //作业提交夹带的信息
								pageNO,                                         //页夹带的信息
								null) != null) {                                //文件传输完的回调函数
						
						dbQuestionAnswer.uploadFileState = 1;
					}
					else {
						System.out.println("ERROR at setCommitHomeworkSubmit: addFileTrans failure");
						dbQuestionAnswer.uploadFileState = 3;						
					}					
				} //if (dbQuestionAnswer.answerType == 1)
				else if (dbQuestionAnswer.answerType == 2) {     //作业改图设置保存文件名称和开始传输
					
					//设置保存文件名称
					dbQuestionAnswer.saveFile = correctFileID; 
					
					//设置增加文件传输
					if (StFileTrans.addFileTrans(2,
							    1,
								dbQuestionAnswer.localFile,                     //本地文件名称
								dbQuestionAnswer.saveFile,                      //服务器保存名称
								dbQuestionAnswer.fileSize,                      //文件大小
								dbQuestionAnswer,                               //答案夹带的信息
								dbHomeworkAnswerCard,                           //答案卡夹带的信息
								dbHomework,                                     //作业夹带的信息
								dbHomeworkSubmit,                               //作业提交夹带的信息
								pageNO,                                         //页夹带的信息
								null) != null) {                                //文件传输完的回调函数
						
						dbQuestionAnswer.uploadFileState = 1;
					}
					else {
						System.out.println("ERROR at setCommitHomeworkSubmit: addFileTrans failure");
						dbQuestionAnswer.uploadFileState = 3;	
					}										
				} //else if (dbQuestionAnswer.answerType == 2)
			} //for (i = 0; i < dbHomeworkAnswerCard.questionAnswerList.size(); i++)
			
			for (i = 0; i < dbHomeworkAnswerCard.questionAnserLineList.size(); i++) {
				dbQuestionAnswerLine = dbHomeworkAnswerCard.questionAnserLineList.get(i);
				dbQuestionAnswerLine.questionAnswerID = questionAnswerID;
				
				for (j = 0; j < dbQuestionAnswerLine.questionAnserItemList.size(); j++) {
					dbQuestionAnswerItem = dbQuestionAnswerLine.questionAnserItemList.get(j);
					dbQuestionAnswerItem.questionAnswerID = questionAnswerID;
					
					for (k = 0; k < dbQuestionAnswerItem.questionAnserSelectList.size(); k++) {
						dbQuestionAnswerSelect = dbQuestionAnswerItem.questionAnserSelectList.get(k);
						dbQuestionAnswerSelect.questionAnswerID = questionAnswerID;					
					} //for (k = 0; k < dbQuestionAnswerItem.questionAnserSelectList.size(); k++)
				} //for (j = 0; j < dbQuestionAnswerLine.questionAnserItemList.size(); j++)
			} //for (i = 0; i < dbHomeworkAnswerCard.questionAnserLineList.size(); i++)
			
			Transaction.homeworkLock.writeLock().unlock();			
		} //if (uploadDataState == 2)
		else {
			// Any other state is stored, and a failure message is posted after the lock is
			// released. Result code 510 selects the text saying the page is already corrected;
			// every other code selects the generic retry text.
			dbHomeworkAnswerCard.uploadDataState = uploadDataState;
			
			Transaction.homeworkLock.writeLock().unlock();			
			
			if (nResultCode == 510) {
				MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,本页已经批改,请不要重复交作业!");
			}
			else {
				MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,交作业失败,请稍后重新交作业!");				
			}
			
		} //else
		
	}; //setCommitHomeworkSubmitDataState
	
	//检查作业提交图片的传输状态
	public static int checkCommitHomeworkSubmitUploadState(
			DbHomeworkAnswerCard dbHomeworkAnswerCard) {
		// Returns -1 when the page data or any media record has failed (3), 1 while the data or
		// any record is uploading (1), and 0 when nothing is pending, in which case the card's
		// uploadFileState becomes 2. Example with data state 2: records in states 2 and 1 give 1,
		// and states 2 and 3 give -1.
		int uploadFileNum = 0;
		int errorFileNum = 0;
		DbQuestionAnswer dbQuestionAnswer;
		
		Transaction.homeworkLock.writeLock().lock();
		
		if (dbHomeworkAnswerCard.uploadDataState == 1) {
			uploadFileNum++;
		}
		else if (dbHomeworkAnswerCard.uploadDataState == 3) {
			errorFileNum++;
			Transaction.homeworkLock.writeLock().unlock();			
			return -1;
		}
		
		// While the page data is still uploading the records are not looked at, so a failed file
		// is reported only after the data upload leaves state 1.
		if (uploadFileNum == 0) {
			for (int i = 0; i < dbHomeworkAnswerCard.questionAnswerList.size(); i++) {
				dbQuestionAnswer = dbHomeworkAnswerCard.questionAnswerList.get(i);
				if (dbQuestionAnswer.uploadFileState == 1) {                //上传中
					uploadFileNum++;
				}
				else if (dbQuestionAnswer.uploadFileState == 3) {           //上传失败
					errorFileNum++;
					Transaction.homeworkLock.writeLock().unlock();
					return -1;					
				}
			} //for (int i = 0; i < dbHomeworkAnswerCard.questionAnswerList.size(); i++)
		} //if (uploadFileNum == 0)
		
		
		if (uploadFileNum > 0 || errorFileNum > 0) {
			Transaction.homeworkLock.writeLock().unlock();
			return 1;
		}
		else {			
			//如果没有传输文件就把答图卡的状态设置成2
			dbHomeworkAnswerCard.uploadFileState = 2;
			Transaction.homeworkLock.writeLock().unlock();
			return 0;
		}
		
	}; //checkCommitHomeworkSubmitUploadState
	
	//设置作业提交图片传输状态
	public static void setCommitHomeworkSubmitFileTransState(
		DbHomework dbHomework,
		DbHomeworkSubmit dbHomeworkSubmit,
		int pageNO,
		DbHomeworkAnswerCard dbHomeworkAnswerCard,
		DbQuestionAnswer dbQuestionAnswer,
		int uploadFileState) {
		// Completion path for one media upload. The new state is stored under the lock. Outside
		// it, a success checks the whole page: 0 builds the transaction that records the answer
		// state, -1 resubmits the page, and 1 waits for the remaining files. Any other state
		// resubmits the page at once.
		int nResultCode;
		
		Transaction.homeworkLock.writeLock().lock();
		
		if (dbQuestionAnswer.uploadFileState != uploadFileState) {
			dbQuestionAnswer.uploadFileState = uploadFileState;
		}
	
		Transaction.homeworkLock.writeLock().unlock();
		
		if (uploadFileState == 2) {                                             //上传成功
			nResultCode = checkCommitHomeworkSubmitUploadState(dbHomeworkAnswerCard);
			if (nResultCode == 0) {
				Transaction.buildSetStudentQuestionAnswerStateTransaction(dbHomework, dbHomeworkSubmit, pageNO, dbQuestionAnswer.questionAnswerID);
			}
			else if (nResultCode == -1) {                                       //commit homework error
				Transaction.reCommitHomeworkSubmitTransaction(dbHomework, dbHomeworkSubmit, pageNO);			
			}
		}
		else {                                                                  //上传失败,重新提交答图卡的状态
			Transaction.reCommitHomeworkSubmitTransaction(dbHomework, dbHomeworkSubmit, pageNO);		
		}
		
	}; //setCommitHomeworkSubmitFileTransState	
	
	//设置作业批改班级汇总到内存
	public static DbHomeworkItemClassTotal setHomeworkItemClassTotal(
	    DbHomework dbHomework,
	    long homeworkID,            //作业ID
		long   classID,             //班级ID
		String className,           //班级名称				 
		long   questionItemID,      //小题ID
		long   questionID,          //大题ID
		long   rootQuestionID,      //父题ID
		int    itemSeq,             //子题序号				
		float  fullScore,           //题的满分
		float  maxScore,            //班级最高分
		float  minScore,            //班级最低分
		float  averageScore,        //班级平均分
		int    correctUsers,        //批改人数
		int    halfUsers,           //半对人数
		int    errorUsers,          //错误人数				
		float  scoreRate,           //得分率
		float  lossRate,            //失分率
		int    fullScoreStudents,   //满分人数				  
		int    zeroScoreStudents,   //零分人数				
		float  fullScoreRate,       //满分比
		float  zeroScoreRate) {     //零分比		
		// Upserts one class-total row by questionItemID in a list kept ascending by itemSeq. The
		// search stops at the first row with a larger itemSeq, so an existing row is found only
		// when its itemSeq is not larger than the given one. New rows go before the first row with
		// an equal or larger itemSeq. countScore and the option counters are never set here.
		int i;
		DbHomeworkItemClassTotal dbHomeworkItemClassTotal;
		
		Transaction.homeworkLock.writeLock().lock();
		
		//已有,更新数据
		for (i = 0; i < dbHomework.itemClassTotalList.size(); i++) {
			dbHomeworkItemClassTotal = dbHomework.itemClassTotalList.get(i);
			
			if (dbHomeworkItemClassTotal.questionItemID == questionItemID) {
				dbHomeworkItemClassTotal.homeworkID         = homeworkID;				
				dbHomeworkItemClassTotal.classID            = classID;
				dbHomeworkItemClassTotal.className          = className;
				dbHomeworkItemClassTotal.questionItemID     = questionItemID;
				dbHomeworkItemClassTotal.questionID         = questionID;
				dbHomeworkItemClassTotal.rootQuestionID     = rootQuestionID;
				dbHomeworkItemClassTotal.itemSeq            = itemSeq;
				dbHomeworkItemClassTotal.fullScore          = fullScore;
				dbHomeworkItemClassTotal.maxScore           = maxScore;
				dbHomeworkItemClassTotal.minScore           = minScore;
				dbHomeworkItemClassTotal.averageScore       = averageScore;
				dbHomeworkItemClassTotal.correctUsers       = correctUsers;
				dbHomeworkItemClassTotal.halfUsers          = halfUsers;
				dbHomeworkItemClassTotal.errorUsers         = errorUsers;
				dbHomeworkItemClassTotal.scoreRate          = scoreRate;
				dbHomeworkItemClassTotal.lossRate           = lossRate;
				dbHomeworkItemClassTotal.fullScoreStudents  = fullScoreStudents;
				dbHomeworkItemClassTotal.zeroScoreStudents  = zeroScoreStudents;
				dbHomeworkItemClassTotal.fullScoreRate      = fullScoreRate;
				dbHomeworkItemClassTotal.zeroScoreRate      = zeroScoreRate;
				
				Transaction.homeworkLock.writeLock().unlock();
				return dbHomeworkItemClassTotal;
			}
			
			if (dbHomeworkItemClassTotal.itemSeq > itemSeq) {
				break;
			}				
		} //for (i = 0; i < dbHomework.itemClassTotalList.size(); i++)
		
		//没有添加数据,考虑插入到什么位置
		dbHomeworkItemClassTotal = (new DbInterface()).new DbHomeworkItemClassTotal();
		
		dbHomeworkItemClassTotal.homeworkID         = homeworkID;
		dbHomeworkItemClassTotal.classID            = classID;
		dbHomeworkItemClassTotal.className          = className;
		dbHomeworkItemClassTotal.questionItemID     = questionItemID;
		dbHomeworkItemClassTotal.questionID         = questionID;
		dbHomeworkItemClassTotal.rootQuestionID     = rootQuestionID;
		dbHomeworkItemClassTotal.itemSeq            = itemSeq;
		dbHomeworkItemClassTotal.fullScore          = fullScore;
		dbHomeworkItemClassTotal.maxScore           = maxScore;
		dbHomeworkItemClassTotal.minScore           = minScore;
		dbHomeworkItemClassTotal.averageScore       = averageScore;
		dbHomeworkItemClassTotal.correctUsers       = correctUsers;
		dbHomeworkItemClassTotal.halfUsers          = halfUsers;
		dbHomeworkItemClassTotal.errorUsers         = errorUsers;
		dbHomeworkItemClassTotal.scoreRate          = scoreRate;
		
		dbHomeworkItemClassTotal.lossRate           = lossRate;
		dbHomeworkItemClassTotal.fullScoreStudents  = fullScoreStudents;
		dbHomeworkItemClassTotal.zeroScoreStudents  = zeroScoreStudents;
		dbHomeworkItemClassTotal.fullScoreRate      = fullScoreRate;
		dbHomeworkItemClassTotal.zeroScoreRate      = zeroScoreRate;
		
		if (dbHomework.itemClassTotalList.size() == 0) {
			dbHomework.itemClassTotalList.add(dbHomeworkItemClassTotal);
		}
		else {
			if (dbHomework.itemClassTotalList.get(dbHomework.itemClassTotalList.size()-1).itemSeq > dbHomeworkItemClassTotal.itemSeq) {
				for (int j = 0; j < dbHomework.itemClassTotalList.size(); j++) {
					if (dbHomework.itemClassTotalList.get(j).itemSeq >= dbHomeworkItemClassTotal.itemSeq) {
						dbHomework.itemClassTotalList.add(j, dbHomeworkItemClassTotal);
						break;
					}					
				} //for (int j = 0; j < dbHomework.itemClassTotalList.size(); j++)
			} //if (dbHomework.itemClassTotalList.get(dbHomework.itemClassTotalList.size()-1).itemSeq > dbHomeworkItemClassTotal.itemSeq)
			else {
				dbHomework.itemClassTotalList.add(dbHomeworkItemClassTotal);
			}
		} //else
		
		Transaction.homeworkLock.writeLock().unlock();
		return dbHomeworkItemClassTotal;
		
	}; //setHomeworkItemClassTotal
	
	//获取我的试卷
	public static DbQuestionPaper getMyQuestionPaper(
		long questionPaperID) {
		// Read-locked linear search by questionPaperID. The paper is used after the lock is
		// released, so changes need the write lock.
		int i;
		
		Transaction.myquestionPaperLock.readLock().lock();
		
		for (i = 0; i < Transaction.myquestionPaperList.size(); i++) {
			if (Transaction.myquestionPaperList.get(i).questionPaperID == questionPaperID) {
				Transaction.myquestionPaperLock.readLock().unlock();
				return Transaction.myquestionPaperList.get(i);
			}
		} //for (i = 0; i < Transaction.myquestionPaperList.size(); i++)
		
		Transaction.myquestionPaperLock.readLock().unlock();
		
		return null;		
	}; //getMyQuestionPaper	
		
	//获取我的试卷(不加锁)
	public static DbQuestionPaper getMyQuestionPaperWithoutLock(
		long questionPaperID) {
		// The caller must hold myquestionPaperLock. The first paper with the ID is returned, or
		// null.
		int i;
		
		for (i = 0; i < Transaction.myquestionPaperList.size(); i++) {
			if (Transaction.myquestionPaperList.get(i).questionPaperID == questionPaperID) {
				return Transaction.myquestionPaperList.get(i);
			}
		} //for (i = 0; i < Transaction.myquestionPaperList.size(); i++)
		
		return null;		
	}; //getMyQuestionPaperWithoutLock	
		
	//添加我的试卷
	public static DbQuestionPaper addMyQuestionPaper(
		long questionPaperID,          //试卷ID
		String questionPaperName,      //试卷名称
		long questionCardID,           //试卷题目ID
		long courseID,                 //科目ID
		String courseName,             //科目名称
		long gradeID,                  //年级ID
		String gradeName,              //年级名称
		long userID,                   //老师ID
		String setName,                //老师姓名
		String createTime,             //创建时间
		int pages,                     //页数
		int supportState) {            //支持状态(0:不支持,1:支持)		
		// Upserts by questionPaperID under the write lock. New papers go newest first by
		// createTime compared as strings, with the same placement rule addHomework uses for
		// assignmentTime. An update leaves the paper's position, template and answer cards in
		// place.
		int i;
		DbQuestionPaper dbQuestionPaper;
		
		Transaction.myquestionPaperLock.writeLock().lock();
		
		dbQuestionPaper = getMyQuestionPaperWithoutLock(questionPaperID);
		
		if (dbQuestionPaper == null) {
			dbQuestionPaper = (new DbInterface()).new DbQuestionPaper();
			
			dbQuestionPaper.questionPaperID    = questionPaperID;  //试卷ID
			dbQuestionPaper.questionPaperName  = questionPaperName;//试卷名称
			dbQuestionPaper.questionCardID     = questionCardID;   //试卷题目ID
			dbQuestionPaper.courseID           = courseID;         //科目ID
			dbQuestionPaper.courseName         = courseName;       //科目名称
			dbQuestionPaper.gradeID            = gradeID;          //年级ID
			dbQuestionPaper.gradeName          = gradeName;        //年级名称
			dbQuestionPaper.userID             = userID;           //老师ID
			dbQuestionPaper.setName            = setName;          //老师姓名
			dbQuestionPaper.createTime         = createTime;       //创建时间
			dbQuestionPaper.pages              = pages;            //页数
			dbQuestionPaper.supportState       = supportState;     //支持状态(0:不支持,1:支持)
			
			if (Transaction.myquestionPaperList.size() == 0) { //没有数据,直接放进去
				Transaction.myquestionPaperList.add(dbQuestionPaper);
			} 
			else if (Transaction.myquestionPaperList.get(
						Transaction.myquestionPaperList.size()-1).createTime.compareTo(createTime) <= 0) {//按创建时间从新到旧插入到合适位置
				
				for (i = 0; i < Transaction.myquestionPaperList.size(); i++) {
					if (Transaction.myquestionPaperList.get(i).createTime.compareTo(createTime) <= 0) {
						Transaction.myquestionPaperList.add(i, dbQuestionPaper);
						break;
					}										
				} //for (i = 0; i < Transaction.myquestionPaperList.size(); i++)				
			} //else
			else {
				Transaction.myquestionPaperList.add(dbQuestionPaper);
			}			
		} //if (dbQuestionPaper == null)
		else {
			dbQuestionPaper.questionPaperID    = questionPaperID;  //试卷ID
			dbQuestionPaper.questionPaperName  = questionPaperName;//试卷名称
			dbQuestionPaper.questionCardID     = questionCardID;   //试卷题目ID
			dbQuestionPaper.courseID           = courseID;         //科目ID
			dbQuestionPaper.courseName         = courseName;       //科目名称
			dbQuestionPaper.gradeID            = gradeID;          //年级ID
			dbQuestionPaper.gradeName          = gradeName;        //年级名称
			dbQuestionPaper.userID             = userID;           //老师ID
			dbQuestionPaper.setName            = setName;          //老师姓名
			dbQuestionPaper.createTime         = createTime;       //创建时间
			dbQuestionPaper.pages              = pages;            //页数
			dbQuestionPaper.supportState       = supportState;     //支持状态(0:不支持,1:支持)						
		}		
		
		Transaction.myquestionPaperLock.writeLock().unlock();
		
		return dbQuestionPaper;		
	}; //addMyQuestionPaper		
	
	//检查我的试卷是否可以上传答图(0:不可以,1:可以)	
	public static int checkQuestionPaperAnswerCardCanUploadAnswer(
		DbQuestionPaper dbQuestionPaper) {
		// Returns 1 only when the template is attached with state 2, the answer cards are fetched,
		// and no record of any answer type is downloading (1) or failed (3). The homework check,
		// by contrast, looks only at type 2.
		int i, j;
		DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard;
		DbQuestionAnswer dbQuestionAnswer;
		
		Transaction.myquestionPaperLock.readLock().lock();
		
		if (dbQuestionPaper.getQuestionCardState != 2
			|| dbQuestionPaper.questionCard == null) {
			Transaction.myquestionPaperLock.readLock().unlock();
			return 0;
		}
		
		if (dbQuestionPaper.getAnswerCardState != 2) {
			Transaction.myquestionPaperLock.readLock().unlock();
			return 0;
		}
		
		for (i = 0; i < dbQuestionPaper.answerCardList.size(); i++) {
			dbQuestionPaperAnswerCard = dbQuestionPaper.answerCardList.get(i);
			
			for (j = 0; j < dbQuestionPaperAnswerCard.questionAnswerList.size(); j++) {
				dbQuestionAnswer = dbQuestionPaperAnswerCard.questionAnswerList.get(j);
				
				if (dbQuestionAnswer.downloadFileState == 1
					|| dbQuestionAnswer.downloadFileState == 3) {
					Transaction.myquestionPaperLock.readLock().unlock();					
					return 0;
				}
			}
		}
		
		Transaction.myquestionPaperLock.readLock().unlock();
		
		return 1;
	}; //checkQuestionPaperAnswerCardCanUploadAnswer		
						
	//(不加锁)获取我的试卷的答案卡
	public static DbQuestionPaperAnswerCard getDbQuestionPaperAnswerCardWithoutLock(DbQuestionPaper dbQuestionPaper, int pageNO) {
		
		// No lock is taken. The first card with the page number is returned, or null.
		DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard;
		int i;
		
		for (i = 0; i < dbQuestionPaper.answerCardList.size(); i++) {
			dbQuestionPaperAnswerCard = dbQuestionPaper.answerCardList.get(i);
			if (dbQuestionPaperAnswerCard.pageNO == pageNO) {
				return dbQuestionPaperAnswerCard;
			}				
		}
		
		return null;
	}; //getDbQuestionPaperAnswerCardWithoutLock


    /**
     * Paper version of generateHomeworkAnswerCardWithoutLock. It returns 2 without a template and
     * 0 otherwise, with no submit-state check. It ensures only a type-2 record per page and takes
     * the user from NetInterface. Existing lines, items and selects get fresh areas and keep their
     * marks.
     */
    static public int generateQuestionPaperAnswerCardWithoutLock(DbQuestionPaper dbQuestionPaper, int pageNO) {
        int ret = -1;

        if (dbQuestionPaper.questionCard == null) {
            ret = 2;
        } else {
            DbQuestionCardPage dbQuestionCardPage = null;
            for (int i = 0; i < dbQuestionPaper.questionCard.questionCardPageList.size(); i++) {
                dbQuestionCardPage = dbQuestionPaper.questionCard.questionCardPageList.get(i);
                if (dbQuestionCardPage.pageNO != pageNO) {
                    continue;
                }

                DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard = getDbQuestionPaperAnswerCardWithoutLock(dbQuestionPaper, dbQuestionCardPage.pageNO);
                if (dbQuestionPaperAnswerCard == null) {
                    dbQuestionPaperAnswerCard = new DbInterface().new DbQuestionPaperAnswerCard();
                    dbQuestionPaperAnswerCard.questionPaperID = dbQuestionPaper.questionPaperID;
                    dbQuestionPaperAnswerCard.userID = NetInterface.userID;
                    dbQuestionPaperAnswerCard.questionAnswerID = 0;
                    dbQuestionPaperAnswerCard.pageNO = dbQuestionCardPage.pageNO;

                    if (dbQuestionPaper.answerCardList.size() == 0) {
                        dbQuestionPaper.answerCardList.add(dbQuestionPaperAnswerCard);
                    } else if (dbQuestionPaper.answerCardList.get(dbQuestionPaper.answerCardList.size() - 1).pageNO > dbQuestionPaperAnswerCard.pageNO) {
                        for (int j = 0; j < dbQuestionPaper.answerCardList.size(); j++) {
                            if (dbQuestionPaper.answerCardList.get(j).pageNO >= dbQuestionPaperAnswerCard.pageNO) {
                                dbQuestionPaper.answerCardList.add(j, dbQuestionPaperAnswerCard);
                                break;
                            }
                        }
                    } else {
                        dbQuestionPaper.answerCardList.add(dbQuestionPaperAnswerCard);
                    }
                }

                DbQuestionAnswer dbQuestionAnswer = null;
                for (int j = 0; j < dbQuestionPaperAnswerCard.questionAnswerList.size(); j++) {
                    if (dbQuestionPaperAnswerCard.questionAnswerList.get(j).answerType == 2) {
                        dbQuestionAnswer = dbQuestionPaperAnswerCard.questionAnswerList.get(j);
                        break;
                    }
                }
                if (dbQuestionAnswer == null) {
                    dbQuestionAnswer = new DbInterface().new DbQuestionAnswer();
                    dbQuestionAnswer.questionAnswerID = 0;
                    dbQuestionAnswer.questionCardID = dbQuestionPaper.questionCard.questionCardID;
                    dbQuestionAnswer.pageNO = dbQuestionCardPage.pageNO;
                    dbQuestionAnswer.userID = NetInterface.userID;
                    dbQuestionAnswer.userName = NetInterface.userName;
                    dbQuestionAnswer.answerType = 2;

                    if (dbQuestionPaperAnswerCard.questionAnswerList.size() == 0) {
                        dbQuestionPaperAnswerCard.questionAnswerList.add(dbQuestionAnswer);
                    } else if (dbQuestionPaperAnswerCard.questionAnswerList.get(dbQuestionPaperAnswerCard.questionAnswerList.size() - 1).answerType > dbQuestionAnswer.answerType) {
                        for (int j = 0; j < dbQuestionPaperAnswerCard.questionAnswerList.size(); j++) {
                            if (dbQuestionPaperAnswerCard.questionAnswerList.get(j).answerType >= dbQuestionAnswer.answerType) {
                                dbQuestionPaperAnswerCard.questionAnswerList.add(j, dbQuestionAnswer);
                                break;
                            }
                        }
                    } else {
                        dbQuestionPaperAnswerCard.questionAnswerList.add(dbQuestionAnswer);
                    }
                }

                for (int j = 0; j < dbQuestionCardPage.questionCardLineList.size(); j++) {
                    DbQuestionCardLine dbQuestionCardLine = dbQuestionCardPage.questionCardLineList.get(j);
                    DbQuestionAnswerLine dbQuestionAnswerLine = null;
                    for (int k = 0; k < dbQuestionPaperAnswerCard.questionAnserLineList.size(); k++) {
                        if (dbQuestionPaperAnswerCard.questionAnserLineList.get(k).questionCardLineID == dbQuestionCardLine.questionCardLineID) {
                            dbQuestionAnswerLine = dbQuestionPaperAnswerCard.questionAnserLineList.get(k);
                            break;
                        }
                    }
                    if (dbQuestionAnswerLine != null) {
                        dbQuestionAnswerLine.realAreaLeft = dbQuestionCardLine.areaLeft;
                        dbQuestionAnswerLine.realAreaTop = dbQuestionCardLine.areaTop;
                        dbQuestionAnswerLine.realAreaWidth = dbQuestionCardLine.areaWidth;
                        dbQuestionAnswerLine.realAreaHeight = dbQuestionCardLine.areaHeight;
                    } else {
                        dbQuestionAnswerLine = new DbInterface().new DbQuestionAnswerLine();
                        dbQuestionAnswerLine.questionCardLineID = dbQuestionCardLine.questionCardLineID;
                        dbQuestionAnswerLine.questionCardID = dbQuestionCardLine.questionCardID;
                        dbQuestionAnswerLine.questionAnswerID = 0;
                        dbQuestionAnswerLine.itemType = dbQuestionCardLine.itemType;
                        dbQuestionAnswerLine.pageNO = dbQuestionCardLine.pageNO;
                        dbQuestionAnswerLine.begLineNO = dbQuestionCardLine.begLineNO;
                        dbQuestionAnswerLine.endLineNO = dbQuestionCardLine.endLineNO;
                        dbQuestionAnswerLine.realAreaLeft = dbQuestionCardLine.areaLeft;
                        dbQuestionAnswerLine.realAreaTop = dbQuestionCardLine.areaTop;
                        dbQuestionAnswerLine.realAreaWidth = dbQuestionCardLine.areaWidth;
                        dbQuestionAnswerLine.realAreaHeight = dbQuestionCardLine.areaHeight;

                        if (dbQuestionPaperAnswerCard.questionAnserLineList.size() == 0) {
                            dbQuestionPaperAnswerCard.questionAnserLineList.add(dbQuestionAnswerLine);
                        } else if (dbQuestionPaperAnswerCard.questionAnserLineList.get(dbQuestionPaperAnswerCard.questionAnserLineList.size() - 1).begLineNO > dbQuestionAnswerLine.begLineNO) {
                            for (int k = 0; k < dbQuestionPaperAnswerCard.questionAnserLineList.size(); k++) {
                                if (dbQuestionPaperAnswerCard.questionAnserLineList.get(k).begLineNO >= dbQuestionAnswerLine.begLineNO) {
                                    dbQuestionPaperAnswerCard.questionAnserLineList.add(k, dbQuestionAnswerLine);
                                    break;
                                }
                            }
                        } else {
                            dbQuestionPaperAnswerCard.questionAnserLineList.add(dbQuestionAnswerLine);
                        }
                    }

                    for (int k = 0; k < dbQuestionCardLine.questionCardItemList.size(); k++) {
                        DbQuestionCardItem dbQuestionCardItem = dbQuestionCardLine.questionCardItemList.get(k);
                        DbQuestionAnswerItem dbQuestionAnswerItem = null;
                        for (int l = 0; l < dbQuestionAnswerLine.questionAnserItemList.size(); l++) {
                            if (dbQuestionAnswerLine.questionAnserItemList.get(l).questionCardItemID == dbQuestionCardItem.questionCardItemID) {
                                dbQuestionAnswerItem = dbQuestionAnswerLine.questionAnserItemList.get(l);
                                break;
                            }
                        }
                        if (dbQuestionAnswerItem != null) {
                            dbQuestionAnswerItem.realAreaLeft = dbQuestionCardItem.areaLeft;
                            dbQuestionAnswerItem.realAreaTop = dbQuestionCardItem.areaTop;
                            dbQuestionAnswerItem.realAreaWidth = dbQuestionCardItem.areaWidth;
                            dbQuestionAnswerItem.realAreaHeight = dbQuestionCardItem.areaHeight;
                        } else {
                            dbQuestionAnswerItem = new DbInterface().new DbQuestionAnswerItem();
                            dbQuestionAnswerItem.questionCardItemID = dbQuestionCardItem.questionCardItemID;
                            dbQuestionAnswerItem.questionCardLineID = dbQuestionCardItem.questionCardLineID;
                            dbQuestionAnswerItem.questionAnswerID = 0;
                            dbQuestionAnswerItem.realAreaLeft = dbQuestionCardItem.areaLeft;
                            dbQuestionAnswerItem.realAreaTop = dbQuestionCardItem.areaTop;
                            dbQuestionAnswerItem.realAreaWidth = dbQuestionCardItem.areaWidth;
                            dbQuestionAnswerItem.realAreaHeight = dbQuestionCardItem.areaHeight;
                            dbQuestionAnswerItem.isCorrect = 0;
                            dbQuestionAnswerItem.score = 0;
                            dbQuestionAnswerItem.itemSeq = dbQuestionCardItem.itemSeq;

                            if (dbQuestionAnswerLine.questionAnserItemList.size() == 0) {
                                dbQuestionAnswerLine.questionAnserItemList.add(dbQuestionAnswerItem);
                            } else if (dbQuestionAnswerLine.questionAnserItemList.get(dbQuestionAnswerLine.questionAnserItemList.size() - 1).itemSeq > dbQuestionAnswerItem.itemSeq) {
                                for (int l = 0; l < dbQuestionAnswerLine.questionAnserItemList.size(); l++) {
                                    if (dbQuestionAnswerLine.questionAnserItemList.get(l).itemSeq >= dbQuestionAnswerItem.itemSeq) {
                                        dbQuestionAnswerLine.questionAnserItemList.add(l, dbQuestionAnswerItem);
                                        break;
                                    }
                                }
                            } else {
                                dbQuestionAnswerLine.questionAnserItemList.add(dbQuestionAnswerItem);
                            }
                        }

                        for (int l = 0; l < dbQuestionCardItem.questionCardSelectList.size(); l++) {
                            DbQuestionCardSelect dbQuestionCardSelect = dbQuestionCardItem.questionCardSelectList.get(l);
                            DbQuestionAnswerSelect dbQuestionAnswerSelect = null;
                            for (int m = 0; m < dbQuestionAnswerItem.questionAnserSelectList.size(); m++) {
                                if (dbQuestionAnswerItem.questionAnserSelectList.get(m).questionCardSelectID == dbQuestionCardSelect.questionCardSelectID) {
                                    dbQuestionAnswerSelect = dbQuestionAnswerItem.questionAnserSelectList.get(m);
                                    break;
                                }
                            }
                            if (dbQuestionAnswerSelect != null) {
                                dbQuestionAnswerSelect.realAreaCenterX = dbQuestionCardSelect.areaCenterX;
                                dbQuestionAnswerSelect.realAreaCenterY = dbQuestionCardSelect.areaCenterY;
                            } else {
                                dbQuestionAnswerSelect = new DbInterface().new DbQuestionAnswerSelect();
                                dbQuestionAnswerSelect.questionCardSelectID = dbQuestionCardSelect.questionCardSelectID;
                                dbQuestionAnswerSelect.questionCardItemID = dbQuestionCardSelect.questionCardItemID;
                                dbQuestionAnswerSelect.questionCardLineID = dbQuestionAnswerItem.questionCardLineID;
                                dbQuestionAnswerSelect.questionAnswerID = 0;
                                dbQuestionAnswerSelect.realAreaCenterX = dbQuestionCardSelect.areaCenterX;
                                dbQuestionAnswerSelect.realAreaCenterY = dbQuestionCardSelect.areaCenterY;
                                dbQuestionAnswerSelect.isSelected = 0;
                                dbQuestionAnswerSelect.selectSeq = dbQuestionCardSelect.selectSeq;

                                if (dbQuestionAnswerItem.questionAnserSelectList.size() == 0) {
                                    dbQuestionAnswerItem.questionAnserSelectList.add(dbQuestionAnswerSelect);
                                } else if (dbQuestionAnswerItem.questionAnserSelectList.get(dbQuestionAnswerItem.questionAnserSelectList.size() - 1).selectSeq > dbQuestionAnswerSelect.selectSeq) {
                                    for (int m = 0; m < dbQuestionAnswerItem.questionAnserSelectList.size(); m++) {
                                        if (dbQuestionAnswerItem.questionAnserSelectList.get(m).selectSeq >= dbQuestionAnswerSelect.selectSeq) {
                                            dbQuestionAnswerItem.questionAnserSelectList.add(m, dbQuestionAnswerSelect);
                                            break;
                                        }
                                    }
                                } else {
                                    dbQuestionAnswerItem.questionAnserSelectList.add(dbQuestionAnswerSelect);
                                }
                            }
                        }
                    }
                }
            }

            ret = 0;
        }

        return ret;
    }


    /**
     * Paper counterpart of setCommitHomeworkSubmitDataState. On state 2 it stamps questionAnswerID
     * through the page and queues only type-2 records, using adjustSaveFile as their server name.
     * Any other state is stored, and a retry message is posted after unlocking, with no branch on
     * a result code.
     */
    static public void setUploadQuestionPaperAnswerDataState(DbQuestionPaper dbQuestionPaper, int pageNO,
                                                             long questionAnswerID, String adjustSaveFile, int state) {
        DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard = null;

        Transaction.myquestionPaperLock.writeLock().lock();
        for (int i = 0; i < dbQuestionPaper.answerCardList.size(); i++) {
            if (dbQuestionPaper.answerCardList.get(i).pageNO == pageNO) {
                dbQuestionPaperAnswerCard = dbQuestionPaper.answerCardList.get(i);
                break;
            }
        }
        if (dbQuestionPaperAnswerCard == null) {
            Transaction.myquestionPaperLock.writeLock().unlock();
            return;
        }

        if (state != 2) {
            dbQuestionPaperAnswerCard.uploadDataState = state;
            Transaction.myquestionPaperLock.writeLock().unlock();

            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,上传答案失败,请重新上传答案!");
            return;
        }

        dbQuestionPaperAnswerCard.questionAnswerID = questionAnswerID;
        dbQuestionPaperAnswerCard.uploadDataState = state;
        dbQuestionPaperAnswerCard.uploadFileState = 1;

        for (int i = 0; i < dbQuestionPaperAnswerCard.questionAnswerList.size(); i++) {
            DbQuestionAnswer dbQuestionAnswer = dbQuestionPaperAnswerCard.questionAnswerList.get(i);

            dbQuestionAnswer.questionAnswerID = questionAnswerID;
            if (dbQuestionAnswer.answerType == 2) {    //需要上传图片
                dbQuestionAnswer.saveFile = adjustSaveFile;

                if (StFileTrans.addFileTrans(4, 1, dbQuestionAnswer.localFile, dbQuestionAnswer.saveFile,
                        dbQuestionAnswer.fileSize, dbQuestionAnswer, dbQuestionPaperAnswerCard, dbQuestionPaper, pageNO, null, null) != null) {
                    dbQuestionAnswer.uploadFileState = 1;
                } else {
                    System.out.println("ERROR at setCommitHomeworkSubmit: setUploadQuestionPaperAnswerDataState failure");
                    dbQuestionAnswer.uploadFileState = 3;
                }
            }
        }

        for (int i = 0; i < dbQuestionPaperAnswerCard.questionAnserLineList.size(); i++) {
            DbQuestionAnswerLine dbQuestionAnswerLine = dbQuestionPaperAnswerCard.questionAnserLineList.get(i);
            dbQuestionAnswerLine.questionAnswerID = questionAnswerID;

            for (int j = 0; j < dbQuestionAnswerLine.questionAnserItemList.size(); j++) {
                DbQuestionAnswerItem dbQuestionAnswerItem = dbQuestionAnswerLine.questionAnserItemList.get(j);
                dbQuestionAnswerItem.questionAnswerID = questionAnswerID;

                for (int k = 0; k < dbQuestionAnswerItem.questionAnserSelectList.size(); k++) {
                    DbQuestionAnswerSelect dbQuestionAnswerSelect = dbQuestionAnswerItem.questionAnserSelectList.get(k);
                    dbQuestionAnswerSelect.questionAnswerID = questionAnswerID;
                }
            }
        }
        Transaction.myquestionPaperLock.writeLock().unlock();
    }


    /**
     * Same contract as checkCommitHomeworkSubmitUploadState: -1 on any failure, 1 while something
     * is uploading, and 0 when done, after which the card's uploadFileState is set to 2.
     */
    static public int checkUploadQuestionPaperAnswerState(DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard) {
        int ret = -1;
        int uploadCnt = 0;
        int errorCnt = 0;

        Transaction.myquestionPaperLock.writeLock().lock();

        if (dbQuestionPaperAnswerCard.uploadDataState == 1) {
            uploadCnt = uploadCnt + 1;
        } else if (dbQuestionPaperAnswerCard.uploadDataState == 3) {
            errorCnt = errorCnt + 1;
            Transaction.myquestionPaperLock.writeLock().unlock();
            return ret;
        }

        if (uploadCnt == 0) {
            for (int i = 0; i < dbQuestionPaperAnswerCard.questionAnswerList.size(); i++) {
                DbQuestionAnswer dbQuestionAnswer = dbQuestionPaperAnswerCard.questionAnswerList.get(i);

                if (dbQuestionAnswer.uploadFileState == 1) {
                    uploadCnt = uploadCnt + 1;
                } else if (dbQuestionAnswer.uploadFileState == 3) {
                    errorCnt = errorCnt + 1;
                    Transaction.myquestionPaperLock.writeLock().unlock();
                    return ret;
                }
            }
        }

        if ((uploadCnt == 0) && (errorCnt == 0)) {
            dbQuestionPaperAnswerCard.uploadFileState = 2;
            Transaction.myquestionPaperLock.writeLock().unlock();

            ret = 0;
        } else {
            Transaction.myquestionPaperLock.writeLock().unlock();

            ret = 1;
        }

        return ret;
    }


    /**
     * Completion path for one paper file upload. The state is stored under the lock. A success
     * then checks the page: 0 builds the upload-state transaction with NetInterface.userID, -1
     * re-uploads, and 1 waits. Any other state re-uploads at once.
     */
    static public void setUploadQuestionPaperAnswerFileTransState(DbQuestionPaper dbQuestionPaper, int pageNO,
                                                                  DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard,
                                                                  DbQuestionAnswer dbQuestionAnswer, int state) {
        int res = -1;

        Transaction.myquestionPaperLock.writeLock().lock();

        if (dbQuestionAnswer.uploadFileState != state) {
            dbQuestionAnswer.uploadFileState = state;
        }
        Transaction.myquestionPaperLock.writeLock().unlock();

        if (state == 2) {
            res = checkUploadQuestionPaperAnswerState(dbQuestionPaperAnswerCard);
            if (res == 0) {
                Transaction.buildSetUploadQuestionPaperAnswerStateTransaction(dbQuestionPaper, NetInterface.userID,
                        pageNO, dbQuestionAnswer.questionAnswerID);
            } else if (res == -1) {
                Transaction.reUploadQuestionPaperAnswerTransaction(dbQuestionPaper, pageNO);
            }

        } else {
            Transaction.reUploadQuestionPaperAnswerTransaction(dbQuestionPaper, pageNO);
        }
    }

    /**
     * Searches correctHomeworkList, taking correctHomeworkLock's write lock for the read.
     */
    static public DbHomework getCorrectHomework(long homeworkID) {
        DbHomework ret = null;

        Transaction.correctHomeworkLock.writeLock().lock();
        for (int i = 0; i < Transaction.correctHomeworkList.size(); i++) {
            if (Transaction.correctHomeworkList.get(i).homeworkID == homeworkID) {
                ret = Transaction.correctHomeworkList.get(i);
                Transaction.correctHomeworkLock.writeLock().unlock();
                return ret;
            }
        }
        Transaction.correctHomeworkLock.writeLock().unlock();

        return null;
    }

    /**
     * The caller must hold correctHomeworkLock. Returns the first correct-side homework with the
     * ID.
     */
    static public DbHomework getCorrectHomeworkWithoutLock(long homeworkID) {
        DbHomework ret = null;

        for (int i = 0; i < Transaction.correctHomeworkList.size(); i++) {
            if (Transaction.correctHomeworkList.get(i).homeworkID == homeworkID) {
                ret = Transaction.correctHomeworkList.get(i);
                return ret;
            }
        }

        return null;
    }

    /*********************************************************
     * 新增或更新一个待批改作业
     * 新作业按布置时间从新到旧插入列表
     *********************************************************/
    public static DbHomework addCorrectHomework(long homeworkID, String homeworkName, long questionCardID,
                                                long questionPaperID, String questionPaperName, long courseID, String courseName,
                                                long classID, String className, long teacherID, String teacherName, String assignmentTime, float fullScore,
                                                int pages, int correctState, String remark, int shouldSubmitstudents, int alreadySubmitStudents, int alreadyCorrectedStudents) {
        // The same placement and upsert rules as addHomework, applied to correctHomeworkList.
        // correctState and the three student counts are also copied from the server on both insert
        // and update.
        DbHomework homeworkCorrect = null;
        Transaction.correctHomeworkLock.writeLock().lock();
        homeworkCorrect = getCorrectHomeworkWithoutLock(homeworkID);
        if (homeworkCorrect == null) {
            homeworkCorrect = new DbInterface().new DbHomework();
            homeworkCorrect.homeworkID = homeworkID;
            homeworkCorrect.homeworkName = homeworkName;
            homeworkCorrect.questionCardID = questionCardID;
            homeworkCorrect.questionPaperID = questionPaperID;
            homeworkCorrect.questionPaperName = questionPaperName;
            homeworkCorrect.courseID = courseID;
            homeworkCorrect.courseName = courseName;
            homeworkCorrect.classID = classID;
            homeworkCorrect.className = className;
            homeworkCorrect.teacherID = teacherID;
            homeworkCorrect.teacherName = teacherName;
            homeworkCorrect.assignmentTime = assignmentTime;
            homeworkCorrect.fullScore = fullScore;
            homeworkCorrect.pages = pages;
            homeworkCorrect.correctState = correctState;
            homeworkCorrect.remark = remark;
            homeworkCorrect.shouldSubmitstudents = shouldSubmitstudents;
            homeworkCorrect.alreadySubmitStudents = alreadySubmitStudents;
            homeworkCorrect.alreadyCorrectedStudents = alreadyCorrectedStudents;
            if (Transaction.correctHomeworkList.size() == 0) {
                Transaction.correctHomeworkList.add(homeworkCorrect);
            } else {
                if (Transaction.correctHomeworkList.get(Transaction.correctHomeworkList.size() - 1).assignmentTime.compareTo(assignmentTime) <= 0) {
                    for (int i = 0; i < Transaction.correctHomeworkList.size(); i++) {
                        if (Transaction.correctHomeworkList.get(i).assignmentTime.compareTo(assignmentTime) <= 0) {
                            Transaction.correctHomeworkList.add(i, homeworkCorrect);
                            break;
                        }
                    }
                } else {
                    Transaction.correctHomeworkList.add(homeworkCorrect);
                }
            }
        } else {
            homeworkCorrect.homeworkName = homeworkName;
            homeworkCorrect.questionCardID = questionCardID;
            homeworkCorrect.questionPaperID = questionPaperID;
            homeworkCorrect.questionPaperName = questionPaperName;
            homeworkCorrect.courseID = courseID;
            homeworkCorrect.courseName = courseName;
            homeworkCorrect.classID = classID;
            homeworkCorrect.className = className;
            homeworkCorrect.teacherID = teacherID;
            homeworkCorrect.teacherName = teacherName;
            homeworkCorrect.assignmentTime = assignmentTime;
            homeworkCorrect.fullScore = fullScore;
            homeworkCorrect.pages = pages;
            homeworkCorrect.correctState = correctState;
            homeworkCorrect.remark = remark;
            homeworkCorrect.shouldSubmitstudents = shouldSubmitstudents;
            homeworkCorrect.alreadySubmitStudents = alreadySubmitStudents;
            homeworkCorrect.alreadyCorrectedStudents = alreadyCorrectedStudents;
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
        return homeworkCorrect;
    }

    /**
     * Marks card state 3 on every correct-side homework whose questionCardID is listed.
     * getCorrectHomeworkInfo and refreshCorrectHomeworkInfo start a new fetch from that state.
     */
    public static void setGetCorrectHomeworkQuestionCardingError(ArrayList<Long> questionCardIDList) {
        Transaction.correctHomeworkLock.writeLock().lock();
        for (int i=0; i<Transaction.correctHomeworkList.size(); i++) {
            DbHomework homeworkCorrect = Transaction.correctHomeworkList.get(i);
            for (int j=0; j<questionCardIDList.size(); j++) {
                if (questionCardIDList.get(j) == homeworkCorrect.questionCardID)
                    homeworkCorrect.getQuestionCardState = 3;    //获取试卷错误
            }
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    /**
     * Attaches each card to every correct-side homework with its questionCardID and marks card
     * state 2. Those records then share the same card object.
     */
    public static void relationQuestionCardCorrectHomework(ArrayList<DbQuestionCard> questionCardList) {
        Transaction.correctHomeworkLock.writeLock().lock();
        for (int j=0; j<questionCardList.size(); j++) {
            DbQuestionCard questionCard = questionCardList.get(j);
            for (int i=0; i<Transaction.correctHomeworkList.size(); i++) {
                DbHomework homeworkCorrect = Transaction.correctHomeworkList.get(i);
                if (homeworkCorrect.questionCardID == questionCard.questionCardID) {
                    homeworkCorrect.questionCard = questionCard;
                    homeworkCorrect.getQuestionCardState = 2;    //已经获取试卷
                }
            }
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    public static DbQuestionItem addDbQuestionPaperItem(ArrayList<DbQuestionItem> questionItemList, long questionItemID, long questionID,
                                                        long rootQuestionID, int itemType, int itemSeq, float fullScore, String standardAnswer) {
        // For itemType 1, standardAnswer is a comma list of 1-based option numbers, and each piece
        // must parse as an int from 1 to 26 or parseInt or the array index throws. Example: "1,3"
        // sets slots 0 and 2 and hasStandAnswer 1. For itemType 2, "1" stores 1 and "0" stores 2
        // in slot 0; other text leaves hasStandAnswer 0.
        DbQuestionItem questionItem = new DbInterface().new DbQuestionItem();
        questionItem.questionItemID = questionItemID;
        questionItem.questionID = questionID;
        questionItem.rootQuestionID = rootQuestionID;
        questionItem.itemType = itemType;
        questionItem.itemSeq = itemSeq;
        questionItem.fullScore = fullScore;
        questionItem.standardAnswer = standardAnswer;
        if (itemType == 1) {
            boolean hasStdAnswer = false;
            if (standardAnswer != null && standardAnswer.length() > 0) {
                String[] sel = standardAnswer.split(",");
                for (int i=0; i<sel.length; i++) {
                    int selSeq = Integer.parseInt(sel[i]);
                    questionItem.selectAnswer[selSeq-1] = 1;
                    hasStdAnswer = true;
                }
            }
            if (hasStdAnswer)
                questionItem.hasStandAnswer = 1;
            else
                questionItem.hasStandAnswer = 0;
        } else if (itemType == 2) {
            if (standardAnswer != null && standardAnswer.length() > 0) {
                if (standardAnswer.equals("1")) {
                    questionItem.selectAnswer[0] = 1;
                    questionItem.hasStandAnswer = 1;
                } else if (standardAnswer.equals("0")) {
                    questionItem.selectAnswer[0] = 2;
                    questionItem.hasStandAnswer = 1;
                } else
                    questionItem.hasStandAnswer = 0;
            } else
                questionItem.hasStandAnswer = 0;
        }
        // Inserted ascending by itemSeq. An item equal to the last is appended, while one placed
        // mid-list goes before its first equal. Example: 1, 3, 5 plus a new 3 gives 1, new 3, 3,
        // 5.
        if (questionItemList.size() == 0)
            questionItemList.add(questionItem);
        else {
            if (questionItemList.get(0).itemSeq >= questionItem.itemSeq) {
                questionItemList.add(0, questionItem);
            } else if (questionItemList.get(questionItemList.size()-1).itemSeq <= questionItem.itemSeq) {
                questionItemList.add(questionItem);
            } else {
                for (int i=0; i<questionItemList.size(); i++) {
                    if (questionItemList.get(i).itemSeq >= questionItem.itemSeq) {
                        questionItemList.add(i, questionItem);
                        break;
                    }
                }
            }
        }
        return questionItem;
    }

    /**
     * Installs the item list on a correct-side homework, rebuilds hashQuestionItem keyed by
     * itemSeq and sets maxQuestionItem to the list size. The previous list is cleared before it is
     * replaced. questionCardID is not read, and the method always returns 0.
     */
    public static int relationHomeworkQuestionPaperItem(ArrayList<DbQuestionItem> questionItemList, long questionCardID, DbHomework homeworkCorrect) {
        Transaction.correctHomeworkLock.writeLock().lock();

        if (homeworkCorrect.questionItemList != null)
            homeworkCorrect.questionItemList.clear();
        homeworkCorrect.questionItemList = questionItemList;
        homeworkCorrect.hashQuestionItem.clear();
        for (int i=0; i<questionItemList.size(); i++) {
            DbQuestionItem questionItem = questionItemList.get(i);
            homeworkCorrect.hashQuestionItem.put(questionItem.itemSeq, questionItem);
        }
        homeworkCorrect.maxQuestionItem = questionItemList.size();

        Transaction.correctHomeworkLock.writeLock().unlock();
        return 0;
    }

    /**
     * The caller must hold correctHomeworkLock. Looks the submit up by userID.
     */
    public static DbHomeworkSubmit getDbHomeworkSubmitWithoutLock(DbHomework homeworkCorrect, long userID) {
        DbHomeworkSubmit homeworkSubmit = homeworkCorrect.hashHomeworkSubmit.get(userID);
        return homeworkSubmit;
    }

    /**
     * Correct-side upsert. Unlike addHomeworkSubmit, the list is ordered by studentID as text:
     * appended when not smaller than the last, otherwise placed before the first entry not
     * smaller. Example: 10, 12 plus 11 gives 10, 11, 12, while "9" sorts after "12". An update
     * keeps the stored homeworkID, userID and list position.
     */
    public static DbHomeworkSubmit addDbHomeworkSubmitWithDbHomeworkPtr(DbHomework homeworkCorrect, long homeworkID, long userID, String userName,
                                                                        String studentID, float score, int state, String submitTime) {
        DbHomeworkSubmit homeworkSubmit = null;
        Transaction.correctHomeworkLock.writeLock().lock();
        homeworkSubmit = getDbHomeworkSubmitWithoutLock(homeworkCorrect, userID);
        if (homeworkSubmit != null) {
            homeworkSubmit.userName = userName;
            homeworkSubmit.studentID = studentID;
            homeworkSubmit.score = score;
            homeworkSubmit.state = state;
            homeworkSubmit.submitTime = submitTime;
        } else {
            homeworkSubmit = new DbInterface().new DbHomeworkSubmit();
            homeworkSubmit.homeworkID = homeworkID;
            homeworkSubmit.userID = userID;
            homeworkSubmit.userName = userName;
            homeworkSubmit.studentID = studentID;
            homeworkSubmit.score = score;
            homeworkSubmit.state = state;
            homeworkSubmit.submitTime = submitTime;
            homeworkCorrect.hashHomeworkSubmit.put(homeworkSubmit.userID, homeworkSubmit);
            if (homeworkCorrect.homeworkSubmitList.size() == 0) {
                homeworkCorrect.homeworkSubmitList.add(homeworkSubmit);
            } else {
                if (studentID.compareTo(homeworkCorrect.homeworkSubmitList.get(homeworkCorrect.homeworkSubmitList.size()-1).studentID) >= 0) {
                    homeworkCorrect.homeworkSubmitList.add(homeworkSubmit);
                } else {
                    for (int i=0; i<homeworkCorrect.homeworkSubmitList.size(); i++) {
                        if (studentID.compareTo(homeworkCorrect.homeworkSubmitList.get(i).studentID) <= 0) {
                            homeworkCorrect.homeworkSubmitList.add(i, homeworkSubmit);
                            break;
                        }
                    }
                }
            }
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
        return homeworkSubmit;
    }

    /**
     * Correct-side variant of addDbHomeworkAnswerCard with no disk check here;
     * relationCorrectHomeworkSubmitAnswerCard arranges downloads later. hasQuestionAnswer collects
     * the types seen as bits: type 1 adds 1, type 2 adds 2 and type 3 adds 4, so rows of types 1
     * and 3 give 5.
     */
    public static DbHomeworkAnswerCard addCorrectDbHomeworkAnswerCard(ArrayList<DbHomeworkAnswerCard> homeworkAnswerCardList, long homeworkID, long answerUserID, long questionAnswerID, long questionCardID, int pageNO,
                                                                      long userID, String userName, int answerType, String answerTime, String saveFile, long fileSize, String checkSum) {
        DbHomeworkAnswerCard homeAnswerCard = null;
        for (int i=0; i<homeworkAnswerCardList.size(); i++) {
            if (homeworkAnswerCardList.get(i).questionAnswerID == questionAnswerID) {
                homeAnswerCard = homeworkAnswerCardList.get(i);
                break;
            }
        }
        if (homeAnswerCard == null) {
            homeAnswerCard = new DbInterface().new DbHomeworkAnswerCard();
            homeAnswerCard.homeworkID = homeworkID;
            homeAnswerCard.userID = answerUserID;
            homeAnswerCard.questionAnswerID = questionAnswerID;
            homeAnswerCard.pageNO = pageNO;
            homeworkAnswerCardList.add(homeAnswerCard);
        }
        DbQuestionAnswer questionAnswer = new DbInterface().new DbQuestionAnswer();
        questionAnswer.questionAnswerID = questionAnswerID;
        questionAnswer.questionCardID = questionCardID;
        questionAnswer.pageNO = pageNO;
        questionAnswer.userID = userID;
        questionAnswer.userName = userName;
        questionAnswer.answerType = answerType;
        questionAnswer.answerTime = answerTime;
        questionAnswer.saveFile = saveFile;
        questionAnswer.fileSize = fileSize;
        questionAnswer.checkSum = checkSum;
        if (homeAnswerCard.questionAnswerList.size() == 0) {
            homeAnswerCard.questionAnswerList.add(questionAnswer);
        } else {
            if (homeAnswerCard.questionAnswerList.get(homeAnswerCard.questionAnswerList.size()-1).answerType <= answerType) {
                homeAnswerCard.questionAnswerList.add(questionAnswer);
            } else {
                for (int i=0; i<homeAnswerCard.questionAnswerList.size(); i++) {
                    if (homeAnswerCard.questionAnswerList.get(i).answerType >= answerType) {
                        homeAnswerCard.questionAnswerList.add(i, questionAnswer);
                        break;
                    }
                }
            }
        }
        if (answerType == 1) {
            homeAnswerCard.hasQuestionAnswer |= 1;
        } else if (answerType == 2) {
            homeAnswerCard.hasQuestionAnswer |= 2;
        } else if (answerType == 3) {
            if (homeAnswerCard.correctState == 0)
                homeAnswerCard.correctState = 1;
            homeAnswerCard.hasQuestionAnswer |= 4;
        }
        return homeAnswerCard;
    }

    public static void caculateCorrectQuestionAnswerInfo(ArrayList<DbHomeworkAnswerCard> homeworkAnswerCardList, ArrayList<DbQuestionAnswerLine> answerLineList, ArrayList<DbQuestionAnswerItem> answerItemList, ArrayList<DbQuestionAnswerSelect> answerSelectList) {
        // The same joining as caculateQuestionAnswerInfo, with lines and items keyed by card ID
        // plus questionAnswerID, and with the same ordering and tie rules.
        Hashtable<Long, DbHomeworkAnswerCard> hashAnswerCard = new Hashtable();
        Hashtable<String, DbQuestionAnswerLine> hashAnswerLine = new Hashtable();
        Hashtable<String, DbQuestionAnswerItem> hashAnswerItem = new Hashtable();

        for (int i = 0; i < homeworkAnswerCardList.size(); i++) {
            DbHomeworkAnswerCard answerCard = homeworkAnswerCardList.get(i);
            hashAnswerCard.put(answerCard.questionAnswerID, answerCard);
        }
        for (int i = 0; i < answerLineList.size(); i++) {
            DbQuestionAnswerLine answerLine = answerLineList.get(i);
            hashAnswerLine.put(answerLine.questionCardLineID + "_" + answerLine.questionAnswerID, answerLine);
        }
        for (int i = 0; i < answerItemList.size(); i++) {
            DbQuestionAnswerItem answerItem = answerItemList.get(i);
            hashAnswerItem.put(answerItem.questionCardItemID + "_" + answerItem.questionAnswerID, answerItem);
        }
        for (int i = 0; i < answerLineList.size(); i++) {
            DbQuestionAnswerLine answerLine = answerLineList.get(i);
            DbHomeworkAnswerCard answerCard = hashAnswerCard.get(answerLine.questionAnswerID);
            if (answerCard == null)
                continue;
            if (answerCard.questionAnserLineList.size() == 0) {
                answerCard.questionAnserLineList.add(answerLine);
            } else {
                if (answerCard.questionAnserLineList.get(answerCard.questionAnserLineList.size()-1).begLineNO <= answerLine.begLineNO) {
                    answerCard.questionAnserLineList.add(answerLine);
                } else {
                    for (int j=0; j<answerCard.questionAnserLineList.size(); j++) {
                        DbQuestionAnswerLine dbAnswerLine = answerCard.questionAnserLineList.get(j);
                        if (dbAnswerLine.begLineNO >= answerLine.begLineNO) {
                            answerCard.questionAnserLineList.add(j, answerLine);
                            break;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < answerItemList.size(); i++) {
            DbQuestionAnswerItem answerItem = answerItemList.get(i);
            DbQuestionAnswerLine answerLine = hashAnswerLine.get(answerItem.questionCardLineID + "_" + answerItem.questionAnswerID);
            if (answerLine == null)
                continue;
            if (answerLine.questionAnserItemList.size() == 0) {
                answerLine.questionAnserItemList.add(answerItem);
            } else {
                if (answerLine.questionAnserItemList.get(answerLine.questionAnserItemList.size()-1).itemSeq <= answerItem.itemSeq) {
                    answerLine.questionAnserItemList.add(answerItem);
                } else {
                    for (int j=0; j<answerLine.questionAnserItemList.size(); j++) {
                        DbQuestionAnswerItem dbAnswerItem = answerLine.questionAnserItemList.get(j);
                        if (dbAnswerItem.itemSeq >= answerItem.itemSeq) {
                            answerLine.questionAnserItemList.add(j, answerItem);
                            break;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < answerSelectList.size(); i++) {
            DbQuestionAnswerSelect answerSelect = answerSelectList.get(i);
            DbQuestionAnswerItem answerItem = hashAnswerItem.get(answerSelect.questionCardItemID + "_" + answerSelect.questionAnswerID);
            if (answerItem == null)
                continue;
            if (answerItem.questionAnserSelectList.size() == 0) {
                answerItem.questionAnserSelectList.add(answerSelect);
            } else {
                if (answerItem.questionAnserSelectList.get(answerItem.questionAnserSelectList.size()-1).selectSeq <= answerSelect.selectSeq) {
                    answerItem.questionAnserSelectList.add(answerSelect);
                } else {
                    for (int j=0; j<answerItem.questionAnserSelectList.size(); j++) {
                        DbQuestionAnswerSelect dbAnswerSelect = answerItem.questionAnserSelectList.get(j);
                        if (dbAnswerSelect.selectSeq >= answerSelect.selectSeq) {
                            answerItem.questionAnserSelectList.add(j, answerSelect);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public static void relationCorrectHomeworkSubmitAnswerCard(ArrayList<DbHomeworkAnswerCard> answerCardList, 
    		                                                DbHomework homework)
    {
    	// If the submits are loaded (getSubmitState 2), each card replaces any same-page card in
    	// its submit or joins in page order, and the submit's card state becomes 2; cards of
    	// unknown users are skipped. Otherwise the whole list is parked on
    	// homework.answerCardList. Either way, type-2 files are then checked and queued for
    	// download.
    	Transaction.correctHomeworkLock.writeLock().lock();

    	if (homework.getSubmitState == 2)
    	{
	    	for (int i = 0; i < answerCardList.size(); i++)
	    	{
	    		DbHomeworkAnswerCard answerCard = answerCardList.get(i);
	    		DbHomeworkSubmit homeworkSubmit = getHomeworkSubmitWithoutLock(homework, 
	    		                                                               answerCard.userID);
	    		
	    		if (homeworkSubmit == null)
	    		{
	    			continue;
	    		}
	    		
	    		homeworkSubmit.getAnswerCardState = 2;
	    	
	    		if (homeworkSubmit.answerCardList.size() == 0)
	    		{
	 			    homeworkSubmit.answerCardList.add(answerCard);
	    		}
	    		else if (homeworkSubmit.answerCardList.get(homeworkSubmit.answerCardList.size() - 1).pageNO == answerCard.pageNO)
	            {
	    			homeworkSubmit.answerCardList.remove(homeworkSubmit.answerCardList.size() - 1);
	    			homeworkSubmit.answerCardList.add(answerCard);
	            }
	    		else if (homeworkSubmit.answerCardList.get(homeworkSubmit.answerCardList.size() - 1).pageNO < answerCard.pageNO)
	            {
	    			homeworkSubmit.answerCardList.add(answerCard);
	            }
	    		else
	            {
	    			for (int j = 0; j < homeworkSubmit.answerCardList.size(); j++)
	                {
	    				DbHomeworkAnswerCard tmpAnswerCard = homeworkSubmit.answerCardList.get(j);
	                	
	                	if (tmpAnswerCard.pageNO > answerCard.pageNO)
	                    {	                		
	    					homeworkSubmit.answerCardList.add(j, answerCard);
	                        break;
	                    }
	                    else if (tmpAnswerCard.pageNO == answerCard.pageNO)
	                    {
	    					// A mid-list card for an existing page is inserted at that spot and
	    					// the old card, now one place later, is removed.
	    					homeworkSubmit.answerCardList.add(j, answerCard);
	    					homeworkSubmit.answerCardList.remove(j + 1);
	                        break;
	                    }
	                }
	            }
	    	}
    	}
    	else
    	{
    		homework.answerCardList = answerCardList;
    	}
    	
    	for (int i = 0; i < answerCardList.size(); i++)
    	{
    		DbHomeworkAnswerCard answerCard = answerCardList.get(i);
    		
    		for (int j = 0; j < answerCard.questionAnswerList.size(); j++)
    		{
    			DbQuestionAnswer questionAnswer = answerCard.questionAnswerList.get(j);
    			
    			if (questionAnswer.answerType == 2 && 
    				questionAnswer.fileSize > 0)
    			{
    				// This local name also contains questionAnswerID, so it differs from the name
    				// addDbHomeworkAnswerCard builds for the same page. Downloads are queued with
    				// transfer kind 5 and carry the homework.
    				questionAnswer.localFile = JlhsApp.savePath + "homework/answer_" + homework.homeworkID + "_" +
							                       				 questionAnswer.questionAnswerID + "_" + 
							                       				 questionAnswer.userID + "_" + 
							                       				 questionAnswer.answerType + "_" + 
							                       				 questionAnswer.pageNO + ".jpg";
    									      
    				if (CommFuncs.getFileSize(questionAnswer.localFile) != questionAnswer.fileSize)
    				{
    					StFileTrans fileTrans = StFileTrans.addFileTrans(5, 0, questionAnswer.localFile, 
    																			   questionAnswer.saveFile,
    																			   questionAnswer.fileSize,
    																			   questionAnswer, homework, 
    																			   null, null, null, null);
    					
    					if (fileTrans == null)
					    {
    						System.out.println("ERROR at relationCorrectHomeworkSubmitAnswerCard: addFileTrans failure\n"); 
    						
    				    	questionAnswer.downloadFileState = 3;
					    }
    					else
						{
    				    	questionAnswer.downloadFileState = 1;
						}
    				}
    				else
					{
    					String checkSum = CommFuncs.getFileChecksum(questionAnswer.localFile);
    					
    					if (checkSum != null && checkSum.equals(questionAnswer.checkSum))
						{
	    					questionAnswer.downloadFileState = 2;
						}
    					else
						{
		    				StFileTrans fileTrans = StFileTrans.addFileTrans(5, 0, questionAnswer.localFile, 
		    																			   questionAnswer.saveFile,
		    																			   questionAnswer.fileSize,
		    																			   questionAnswer, homework, 
		    																			   null, null, null, null);
						
		    				if (fileTrans == null)
						    {
		    					System.out.println("ERROR at relationCorrectHomeworkSubmitAnswerCard: addFileTrans failure\n"); 
		    					
		    			    	questionAnswer.downloadFileState = 3;
						    }
		    				else
							{
		    			    	questionAnswer.downloadFileState = 1;
							}
						}
					}
    			}
    		}
    	}

    	Transaction.correctHomeworkLock.writeLock().unlock();
    }
    
    /**
     * Finishes the deferred path. Once answer cards are fetched (state 2), parked cards move into
     * their submits, replacing same-page cards or joining in page order, and the parked list is
     * dropped. Nothing happens when no list is parked.
     */
    public static void relationDbHomeworkSubmitQuestionAnswerCard(DbHomework homework)
    {
    	Transaction.correctHomeworkLock.writeLock().lock();
        
    	if (homework.answerCardList != null
    		&& homework.getAnswerCardState == 2)
    	{
	    	for (int i = 0; i < homework.answerCardList.size(); i++)
	    	{
	    		DbHomeworkAnswerCard answerCard = homework.answerCardList.get(i);
	    		DbHomeworkSubmit homeworkSubmit = getHomeworkSubmitWithoutLock(homework, 
	    		                                                               answerCard.userID);
	    		
	    		if (homeworkSubmit == null)
	    		{
	    			continue;
	    		}
	    		
	    		homeworkSubmit.getAnswerCardState = 2;
	    	
	    		if (homeworkSubmit.answerCardList.size() == 0)
	    		{
	 			    homeworkSubmit.answerCardList.add(answerCard);
	    		}
	    		else
	            {
	    			boolean flag = false;
	    			
	    			for (int j = 0; j < homeworkSubmit.answerCardList.size(); j++)
	                {
	    				DbHomeworkAnswerCard tmpAnswerCard = homeworkSubmit.answerCardList.get(j);
	                	
	                	if (tmpAnswerCard.pageNO > answerCard.pageNO)
	                    {
	    					homeworkSubmit.answerCardList.add(j, answerCard);
	    					
	    					flag = true;
	                        break;
	                    }
	                    else if (tmpAnswerCard.pageNO == answerCard.pageNO)
	                    {
	    					homeworkSubmit.answerCardList.add(j, answerCard);
	    					homeworkSubmit.answerCardList.remove(j + 1);
	    					
	    					flag = true;
	                        break;
	                    }
	                }
	    			
	    			if (flag == false)
	    			{
		    			homeworkSubmit.answerCardList.add(answerCard);	    			
	    			}
	            }
	    	}
	
		    //释放答题卡列表
		    homework.answerCardList = null;
    	}
    	
    	Transaction.correctHomeworkLock.writeLock().unlock();
    }
    
    /**
     * Returns 1 while anything is pending, 2 when everything ended but something failed, and 0
     * when all is ready. Pending means one of the four fetch states is below 2, or a type-2
     * record's download state is 0 or 1; failures are checked only after that. Example: card state
     * 3 with the others at 2 gives 2, but card state 3 with submit state 1 gives 1.
     */
    public static int checkCorrectHomeworkAllInfoDownloadState(DbHomework homework)
    {
    	int downloadState = 1;
    	
    	Transaction.correctHomeworkLock.writeLock().lock();
    	    
    	if (homework.getQuestionCardState < 2)
    	{
    		Transaction.correctHomeworkLock.writeLock().unlock();
    		
    		return downloadState;
    	}

    	if (homework.getSubmitState < 2)
    	{
    		Transaction.correctHomeworkLock.writeLock().unlock();
    		
    		return downloadState;
    	}
    	
    	if (homework.getQuestionItemState < 2)
    	{
    		Transaction.correctHomeworkLock.writeLock().unlock();
    		
    		return downloadState;
    	}

    	if (homework.getAnswerCardState < 2)
    	{
    		Transaction.correctHomeworkLock.writeLock().unlock();
    		
    		return downloadState;
    	}

    	for (int i = 0; i < homework.homeworkSubmitList.size(); i++)
    	{ 
    		DbHomeworkSubmit tmpHomeworkSubmit = homework.homeworkSubmitList.get(i);
    		
    		for (int j = 0; j < tmpHomeworkSubmit.answerCardList.size(); j++)
    		{
    			DbHomeworkAnswerCard tmpAnswerCard = tmpHomeworkSubmit.answerCardList.get(j);
    			
        		for (int k = 0; k < tmpAnswerCard.questionAnswerList.size(); k++)
        		{
        			DbQuestionAnswer tmpQuestionAnswer = tmpAnswerCard.questionAnswerList.get(k);
        		
        			if (tmpQuestionAnswer.answerType == 2 &&
        				tmpQuestionAnswer.downloadFileState < 2)
        			{
        				Transaction.correctHomeworkLock.writeLock().unlock();
        	    		
        	    		return downloadState;
        			}
        		}
    		}
    	}

    	if (homework.getQuestionCardState == 3)
    	{
    		Transaction.correctHomeworkLock.writeLock().unlock();
    		
    		return 2;
    	}
    	
    	if (homework.getSubmitState == 3)
    	{
    		Transaction.correctHomeworkLock.writeLock().unlock();
    		
    		return 2;
    	}
    	
    	if (homework.getQuestionItemState == 3)
    	{
    		Transaction.correctHomeworkLock.writeLock().unlock();
    		
    		return 2;
    	}
    	
    	if (homework.getAnswerCardState == 3)
    	{
    		Transaction.correctHomeworkLock.writeLock().unlock();
    		
    		return 2;
    	}
    	
    	for (int i = 0; i < homework.homeworkSubmitList.size(); i++)
    	{ 
    		DbHomeworkSubmit tmpHomeworkSubmit = homework.homeworkSubmitList.get(i);
    		
    		for (int j = 0; j < tmpHomeworkSubmit.answerCardList.size(); j++)
    		{
    			DbHomeworkAnswerCard tmpAnswerCard = tmpHomeworkSubmit.answerCardList.get(j);
    			
        		for (int k = 0; k < tmpAnswerCard.questionAnswerList.size(); k++)
        		{
        			DbQuestionAnswer tmpQuestionAnswer = tmpAnswerCard.questionAnswerList.get(k);
        		
        			if (tmpQuestionAnswer.answerType == 2 &&
        				tmpQuestionAnswer.downloadFileState == 3)
        			{
        				Transaction.correctHomeworkLock.writeLock().unlock();
        	    		
        	    		return 2;
        			}
        		}
    		}
    	}

    	Transaction.correctHomeworkLock.writeLock().unlock();
    	
    	return 0;
    }    
    
    /**
     * Starts each of the four fetches that is idle (0) or failed (3) and marks it 1, then requeues
     * type-2 downloads whose state is 0 or 3. The requests are built while correctHomeworkLock is
     * held.
     */
    public static void getCorrectHomeworkInfo(DbHomework homework)
    {
    	Transaction.correctHomeworkLock.writeLock().lock();

    	if (homework.getQuestionCardState == 0 ||
			homework.getQuestionCardState == 3)
    	{
    		//根据questionCardID获取试卷
	    	ArrayList<Long> questionCardIDList = new ArrayList<Long>();
	                    
	        questionCardIDList.add(homework.questionCardID);
	        
	        Transaction.buildGetCorrectHomeworkQuestionCardInfoTransaction(homework, questionCardIDList);
	        
	        homework.getQuestionCardState = 1;
    	}

    	if (homework.getSubmitState == 0 ||
    		homework.getSubmitState == 3)
    	{    		    		
	        Transaction.buildGetAssignmentHomeworkSubmitTransaction(homework, homework.homeworkID);
	         
	        homework.getSubmitState = 1;
    	}
    	
    	if (homework.getQuestionItemState == 0 ||
			homework.getQuestionItemState == 3)
    	{
    		Transaction.buildGetQuestionPaperItemTransaction(homework, homework.questionPaperID, 
                                                             homework.questionCardID);
    		
    		homework.getQuestionItemState = 1;
    	}
    	
    	if (homework.getAnswerCardState == 0 || 
    		homework.getAnswerCardState == 3)
    	{
    		Transaction.buildGetHomeworkQuestionAnswerCardTransaction(homework, homework.homeworkID, 0L, 0);
    		
    		homework.getAnswerCardState = 1;
    	}
    	
    	for (int i = 0; i < homework.homeworkSubmitList.size(); i++)
    	{ 
    		DbHomeworkSubmit tmpHomeworkSubmit = homework.homeworkSubmitList.get(i);
    		
    		for (int j = 0; j < tmpHomeworkSubmit.answerCardList.size(); j++)
    		{
    			DbHomeworkAnswerCard tmpAnswerCard = tmpHomeworkSubmit.answerCardList.get(j);
    			
        		for (int k = 0; k < tmpAnswerCard.questionAnswerList.size(); k++)
        		{
        			DbQuestionAnswer tmpQuestionAnswer = tmpAnswerCard.questionAnswerList.get(k);
        		
        			if (tmpQuestionAnswer.answerType == 2 && 
        				(tmpQuestionAnswer.downloadFileState == 0 ||
        				 tmpQuestionAnswer.downloadFileState == 3))
        			{ 
        				StFileTrans fileTrans = StFileTrans.addFileTrans(5, 0, tmpQuestionAnswer.localFile, 
    					                                                   tmpQuestionAnswer.saveFile,
    					                                                   tmpQuestionAnswer.fileSize,
    					                                                   tmpQuestionAnswer, homework, 
    					                                                   null, null, null, null);
    			        
    					if (fileTrans == null)
    				    {
    				        System.out.println("ERROR at relationCorrectHomeworkSubmitAnswerCard: addFileTrans failure\n"); 
    				    	
    				    	tmpQuestionAnswer.downloadFileState = 3;
    				    }
    					else
						{    				    	
    						tmpQuestionAnswer.downloadFileState = 1;
						}
        			}
        		}
    		}
    	}
    	
    	Transaction.correctHomeworkLock.writeLock().unlock();
    }
    
    public static void refreshCorrectHomeworkInfo(DbHomework homework)
    {
    	// Clears the three run-once flags so that auto-correction and both counting passes run
    	// again, then refetches. Submits and answer cards are refetched even when already done
    	// (2), while the card and the items are refetched only from 0 or 3. Downloads are left
    	// alone.
    	Transaction.correctHomeworkLock.writeLock().lock();

    	//重拉自动批阅标志
    	homework.isAutoCorrectQuestionItem = 0;
    	
    	//重新计算批阅标志
    	homework.caculateQuestionItemFlags = 0;
    	
    	//重拉批阅标志
    	homework.isParseItemTotal = 0;
    	    	
    	if (homework.getQuestionCardState == 0 ||
    		homework.getQuestionCardState == 3)
    	{
    		//根据questionCardID获取试卷
        	ArrayList<Long> questionCardIDList = new ArrayList<Long>();
                    
            questionCardIDList.add(homework.questionCardID);
            
            Transaction.buildGetCorrectHomeworkQuestionCardInfoTransaction(homework, questionCardIDList);
            
            homework.getQuestionCardState = 1;
    	}
    	
    	if (homework.getSubmitState == 0 ||
    		homework.getSubmitState == 2 ||
    		homework.getSubmitState == 3)
    	{
    		//根据homeworkID获取作业提交得分
	        Transaction.buildGetAssignmentHomeworkSubmitTransaction(homework, homework.homeworkID);
	         
	        homework.getSubmitState = 1;
    	}
    	
    	if (homework.getQuestionItemState == 0 ||
			homework.getQuestionItemState == 3)
    	{
    		//根据questionCardID获取试卷
    		Transaction.buildGetQuestionPaperItemTransaction(homework, homework.questionPaperID, 
                                                             homework.questionCardID);
    		
    		homework.getQuestionItemState = 1;
    	}
    	
    	if (homework.getAnswerCardState == 0 ||
    		homework.getAnswerCardState == 2 ||
    		homework.getAnswerCardState == 3)
    	{
    		//根据homeworkID获取作业答题卡
    		Transaction.buildGetHomeworkQuestionAnswerCardTransaction(homework, homework.homeworkID, 0L, 0);
    		
    		homework.getAnswerCardState = 1;
    	}
    	
    	Transaction.correctHomeworkLock.writeLock().unlock();    	
    }
    
    public static void autoCorrectQuestionItem(DbHomework homework)
    {
    	// Grades objective items automatically, once per homework, after answer cards and items
    	// are both fetched. It builds each item's studentAnswer, compares it with the standard
    	// answer, and collects changed items plus one type-3 record per affected page. Both
    	// batches are sent only after the lock is released.
    	ArrayList<DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbQuestionAnswerItem>();
    	ArrayList<DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbQuestionAnswer>();
        
    	Transaction.correctHomeworkLock.writeLock().lock();
    	
    	if (homework.isAutoCorrectQuestionItem == 0 &&
            homework.getAnswerCardState == 2 && 
            homework.getQuestionItemState == 2)
    	{
    		homework.isAutoCorrectQuestionItem = 1;
    		
    		for (int i = 0; i < homework.homeworkSubmitList.size(); i++)
        	{
    			DbHomeworkSubmit tmpHomeworkSubmit = 
    								 homework.homeworkSubmitList.get(i);
    			                                   
    			for (int j = 0; j < tmpHomeworkSubmit.answerCardList.size(); j++)
                { 
                	DbHomeworkAnswerCard tmpAnswerCard = tmpHomeworkSubmit.answerCardList.get(j);
                	boolean hasNewCorrectItem = false;
                                        		
             		for (int k = 0; k < tmpAnswerCard.questionAnserLineList.size(); k++)
            		{
             			DbQuestionAnswerLine tmpAnswerLine = tmpAnswerCard.questionAnserLineList.get(k);
                		                			                			
                		for (int m = 0; m < tmpAnswerLine.questionAnserItemList.size(); m++)
                		{
                			DbQuestionAnswerItem tmpAnswerItem = tmpAnswerLine.questionAnserItemList.get(m);
                			
            				// Every item visited gets its owning submit, whether or not it is
            				// graded here.
            				tmpAnswerItem.homeworkSubmit = tmpHomeworkSubmit;
                    		
                    		DbQuestionItem tmpQuestionItem = homework.hashQuestionItem.get(tmpAnswerItem.itemSeq);
                    		
                    		// The first page on which an item of this sequence is met becomes the
                    		// item's page; items not in hashQuestionItem are skipped for this and
                    		// for answer building.
                    		if (tmpQuestionItem != null && tmpQuestionItem.pageNO == 0)
                    		{
                    			tmpQuestionItem.pageNO = tmpAnswerCard.pageNO;
                    		}                    		              			                                            			
                			
                			//计算学生答案
                			if (tmpQuestionItem != null && tmpAnswerItem.isCaculateStudentAnswer == 0)
	    					{
	    						tmpAnswerItem.isCaculateStudentAnswer = 1; 
	    						
	    						// For itemType 1 the selected options are joined in select-list
	    						// order, which the linking keeps ascending. Example: options 1 and
	    						// 3 selected gives "1,3".
	    						if (tmpQuestionItem.itemType == 1)
	    						{
	    							//选择题
	    							for (int n = 0; n < tmpAnswerItem.questionAnserSelectList.size(); n++)
		    						{    								
	    								DbQuestionAnswerSelect tmpAnswerSelect = tmpAnswerItem.questionAnserSelectList.get(n);  								

	    								if (tmpAnswerSelect.isSelected == 1)
	    								{
	    									if (tmpAnswerItem.studentAnswer == null ||
	    										tmpAnswerItem.studentAnswer.length() == 0)
	    									{	
	    										tmpAnswerItem.studentAnswer = "" + tmpAnswerSelect.selectSeq;
	    									}
	    									else
	    									{
	    										tmpAnswerItem.studentAnswer += "," + tmpAnswerSelect.selectSeq;
	    									}		    								  
	    								}
		    						}
	    						}
	    						else if (tmpQuestionItem.itemType == 2)
	    						{
	    							//判断题
	    							for (int n = 0; n < tmpAnswerItem.questionAnserSelectList.size(); n++)
		    						{    								
	    								DbQuestionAnswerSelect tmpAnswerSelect = tmpAnswerItem.questionAnserSelectList.get(n);  								

	    								if (tmpAnswerSelect.isSelected == 1)
	    								{
	    								   // For itemType 2 only the first selected option counts:
	    								   // selectSeq 1 gives "1" and any other gives "0". With
	    								   // nothing selected studentAnswer stays null.
	    								   if (tmpAnswerSelect.selectSeq == 1)
	    								   {
	    									  tmpAnswerItem.studentAnswer = "1";
	    									  
	    									  break;
	    								   }
	    								   else
	    								   {
	    									  tmpAnswerItem.studentAnswer = "0";
	    									  
	    									  break;
	    								   }
	    								}    								    								  
	    						  }
	    						}
	    						else
	    						{
	    							//主观题	
	    							for (int n = 0; n < tmpAnswerCard.questionAnswerList.size(); n++)
		    						{    								
	    								DbQuestionAnswer tmpQuestionAnswer = tmpAnswerCard.questionAnswerList.get(n);  								

	    								if (tmpQuestionAnswer.answerType == 2)
	    								{
	    									// Subjective items get an HTML crop of the first
	    									// type-2 page image, its box 20px larger than the
	    									// answer area. Example: item left 100 and width 300,
	    									// line top 200 and height 50 give a 70px by 320px box,
	    									// with the image shifted 90px left and 190px up.
	    									tmpAnswerItem.studentAnswer = "<div id=\"divStandItemAnswer_" + tmpQuestionItem.questionID + "_" + tmpQuestionItem.questionItemID + "_" + NetInterface.userID + "\" name=\"divStandItemAnswer\" style=\"height:" + (tmpAnswerLine.realAreaHeight + 20) + "px;width:" + (tmpAnswerItem.realAreaWidth + 20) + "px;overflow:hidden;\">" +	
    									                                  "<img id=\"imgStandItemAnswer_" + tmpQuestionItem.questionID + "_" + tmpQuestionItem.questionItemID + "_" + NetInterface.userID + "\" name=\"imgStandItemAnswer_" + tmpQuestionItem.questionID + "_" + tmpQuestionItem.questionItemID + "_" + NetInterface.userID + "\" src=\"" +
				       		                                      tmpQuestionAnswer.saveFile + "\" style=\"position:relative;left:-" + (tmpAnswerItem.realAreaLeft - 10) + "px;top:-" + (tmpAnswerLine.realAreaTop - 10) + "px;\" />" +
				       		                                      "</div>";    									  
	    									  
	    									  break;
	    								}    								    								  
	    							}
	    						} 
	    					}
	                		
                			//判断答案是否正确
	                		if (tmpAnswerItem.isCorrect == 0)
	    					{
	    						// Only ungraded items (isCorrect 0) with a standard answer and
	    						// itemType 1 or 2 are graded. Subjective items and items without a
	    						// standard answer stay at 0 and do not mark the submit as
	    						// corrected.
	    						if (tmpQuestionItem != null)
	    						{
	    							if (tmpQuestionItem.hasStandAnswer == 1 &&
	    								tmpQuestionItem.standardAnswer != null &&
	    								(tmpQuestionItem.itemType == 1 || tmpQuestionItem.itemType == 2))	    							
	    							{
	    								//客观题
	    								if (tmpQuestionItem.itemType == 1)
	    								{
	    									// An exact string match is required. Standard "1,3"
	    									// and student "1,3" give isCorrect 1 with fullScore;
	    									// "1" or "3,1" give isCorrect 2 with 0. A null
	    									// studentAnswer counts as wrong.
	    									if (tmpAnswerItem.studentAnswer != null &&
	    										tmpQuestionItem.standardAnswer.equals(tmpAnswerItem.studentAnswer))
    									    {
	    										tmpAnswerItem.isCorrect = 1;
	    										tmpAnswerItem.score = tmpQuestionItem.fullScore;		
	    										tmpAnswerItem.isNewCorrect = 1;
	    										tmpAnswerItem.isNewScore = 1;
    									    }
	    									else
    								        {
	    										tmpAnswerItem.isCorrect = 2;
	    										tmpAnswerItem.score = 0;
	    										tmpAnswerItem.isNewCorrect = 1;
	    										tmpAnswerItem.isNewScore = 1;
    								        }
	    									
	    									answerItemArrayList.add(tmpAnswerItem);
	    									
	    									hasNewCorrectItem = true;
	    									
	                                        if (tmpHomeworkSubmit.isHasCorrected == 0)
	                                        {
	    	                                    tmpHomeworkSubmit.isHasCorrected = 1;	                                        	
	                                        }
	    								}
	    								else if (tmpQuestionItem.itemType == 2)
	    								{
	    									if (tmpAnswerItem.studentAnswer != null &&
	    										tmpQuestionItem.standardAnswer.equals(tmpAnswerItem.studentAnswer))
    									    {
	    										tmpAnswerItem.isCorrect = 1;
	    										tmpAnswerItem.score = tmpQuestionItem.fullScore;	
	    										tmpAnswerItem.isNewCorrect = 1;
	    										tmpAnswerItem.isNewScore = 1;	    										
    									    }
	    									else
    								        {
	    										tmpAnswerItem.isCorrect = 2;
	    										tmpAnswerItem.score = 0;	
	    										tmpAnswerItem.isNewCorrect = 1;
	    										tmpAnswerItem.isNewScore = 1;
    								        }
	    									
	    									answerItemArrayList.add(tmpAnswerItem);
	    									
	    									hasNewCorrectItem = true;
	    									
                                            if (tmpHomeworkSubmit.isHasCorrected == 0)
                                            {
		                                        tmpHomeworkSubmit.isHasCorrected = 1;
                                            }
	    								}
	    							}
	    						}
	    					}
	    					else
	    					{
	    						// An item graded before this pass, by anyone, marks its submit as
	    						// corrected even though nothing new is sent for it.
	    						if (tmpHomeworkSubmit.isHasCorrected == 0)
	                            {
	    	                       tmpHomeworkSubmit.isHasCorrected = 1;
	                            }
	    					}
                		}
            		}
                	
                	// One type-3 record per page with new grades tells the server the page has a
                	// correction. It is attributed to NetInterface.userID and carries the card's
                	// questionAnswerID.
                	if (hasNewCorrectItem == true)
	                {
	                	DbQuestionAnswer tmpQuestionAnswer = (new DbInterface()).new DbQuestionAnswer();
	                	
	                	tmpQuestionAnswer.questionAnswerID = tmpAnswerCard.questionAnswerID;
	    				tmpQuestionAnswer.questionCardID = homework.questionCardID;
	                	tmpQuestionAnswer.pageNO = tmpAnswerCard.pageNO;
	                	tmpQuestionAnswer.answerUserID = tmpAnswerCard.userID;
	                	tmpQuestionAnswer.userID = NetInterface.userID;
	                	tmpQuestionAnswer.answerType = 3;
	                	                       	
	                	questionAnswerArrayList.add(tmpQuestionAnswer);
	                }  
                }
        	}
    	}
    	
    	Transaction.correctHomeworkLock.writeLock().unlock();
    	
    	// Transactions are built after the lock is released, so the network side never runs under
    	// correctHomeworkLock.
    	if (answerItemArrayList.size() > 0)
    	{
            Transaction.buildCorrectQuestionItemStudentAnswerTransaction(answerItemArrayList);	
            
            answerItemArrayList.clear();
    	}
    	
    	if (questionAnswerArrayList.size() > 0)
    	{
            Transaction.buildAddQuestionAnswerTaskTransaction(questionAnswerArrayList);	
            
            questionAnswerArrayList.clear();
    	}
    }

    /**
     * Recounts submitted and corrected items per question item and per submit, then moves submit
     * state and score. It runs only when answer cards and items are fetched and
     * caculateQuestionItemFlags is 0, sets the flag at the end, and sends changed submits after
     * unlocking.
     */
    public static void caculateCorrectQuestionItemStudents(DbHomework homework) {

        int i, j, ii, jj;
        int submitCorrectFlags;
        int submitItems;

        float submitScore;

        ArrayList<DbHomeworkSubmit> submitList = new ArrayList();

        Transaction.correctHomeworkLock.writeLock().lock();

        DbHomeworkSubmit submit;

        do {

            if (homework.getAnswerCardState != 2
                    || homework.getQuestionItemState != 2) {
                break;
            }

            if (homework.caculateQuestionItemFlags != 0) {
                break;
            }

            DbQuestionItem item;
            // Every item's counters are reset first, with shouldSubmitstudents copied from the
            // homework, so the loop below rebuilds them from scratch.
            for (i = 0; i < homework.questionItemList.size(); i++) {
                item = homework.questionItemList.get(i);
                item.shouldSubmitstudents = homework.shouldSubmitstudents;
                item.alreadySubmitStudents = 0;
                item.alreadyCorrectedStudents = 0;
            }

            for (i = 0; i < homework.homeworkSubmitList.size(); i++) {

                submit = homework.homeworkSubmitList.get(i);
                submit.alreadySubmitItems = 0;
                submit.alreadyCorrectItems = 0;

                DbHomeworkAnswerCard answerCard;
                DbQuestionAnswerLine answerLine;
                DbQuestionAnswerItem answerItem;

                submitCorrectFlags = 1;
                submitItems = 0;
                submitScore = 0.0f;

                for (j = 0; j < submit.answerCardList.size(); j++) {
                    answerCard = submit.answerCardList.get(j);
                    for (ii = 0; ii < answerCard.questionAnserLineList.size(); ii++) {
                        answerLine = answerCard.questionAnserLineList.get(ii);
                        for (jj = 0; jj < answerLine.questionAnserItemList.size(); jj++) {
                            answerItem = answerLine.questionAnserItemList.get(jj);
                            submitItems++;

                            // An ungraded item counts as submitted but not corrected and stops the
                            // submit from being complete. Graded items add their score and count
                            // as both.
                            if (answerItem.isCorrect == 0) {
                                submit.alreadySubmitItems++;
                                item = homework.hashQuestionItem.get(answerItem.itemSeq);
                                if (item != null) {
                                    item.alreadySubmitStudents++;
                                }

                                submitCorrectFlags = 0;
                            } else {
                                submitScore += answerItem.score;
                                submit.alreadySubmitItems++;
                                submit.alreadyCorrectItems++;
                                item = homework.hashQuestionItem.get(answerItem.itemSeq);
                                if (item != null) {
                                    item.alreadySubmitStudents++;
                                    item.alreadyCorrectedStudents++;
                                }

                            }
                        }
                    }
                }

                // A submit is complete when no item is ungraded and it holds exactly
                // maxQuestionItem items. Example: maxQuestionItem 3 with items scored 2, 0 and 3,
                // all graded, gives state 2 and score 5. A submit that leaves completeness drops
                // from 2 to 1. Only changes are reported.
                if (submitCorrectFlags == 1 && submitItems == homework.maxQuestionItem) {
                    if (submit.state != 2) {
                        submit.state = 2;
                        if (submit.score != submitScore) {
                            submit.score = submitScore;

                        }
                        submitList.add(submit);
                    } else {
                        if (submit.score != submitScore) {
                            submit.score = submitScore;
                            submitList.add(submit);
                        }

                    }
                } else {
                    // A submit with no answer items keeps its state and score. When
                    // maxQuestionItem is 0, such a submit instead meets the completeness test with
                    // score 0.
                    if (submitItems > 0) {
                        if (submit.state == 2) {
                            submit.state = 1;
                            if (submit.score != submitScore) {
                                submit.score = submitScore;

                            }
                            submitList.add(submit);
                        } else {
                            if (submit.score != submitScore) {
                                submit.score = submitScore;
                                submitList.add(submit);
                            }

                        }
                    }
                }

            }
            homework.caculateQuestionItemFlags = 1;
        } while (false);

        Transaction.correctHomeworkLock.writeLock().unlock();

        if (submitList.size() > 0) {
            Transaction.buildSetHomeworkSubmitCorrectStateTransaction(submitList);
            submitList.clear();
        }

        return;
    }

    public static void caculateCorrectQuestionItemStudentsWithCorrected(DbHomework homework) {

        int i, j, ii, jj;
        int submitCorrectFlags;
        int submitItems;
        DbQuestionItem item;
        DbHomeworkSubmit submit;

        float submitScore;

        ArrayList<DbHomeworkSubmit> submitList = new ArrayList();

        Transaction.correctHomeworkLock.writeLock().lock();

        do {

            for (i = 0; i < homework.questionItemList.size(); i++) {
                item = homework.questionItemList.get(i);
                item.alreadyCorrectedStudents = 0;
            }

            for (i = 0; i < homework.homeworkSubmitList.size(); i++) {

                submit = homework.homeworkSubmitList.get(i);
                submit.alreadyCorrectItems = 0;

                DbHomeworkAnswerCard answerCard;
                DbQuestionAnswerLine answerLine;
                DbQuestionAnswerItem answerItem;

                submitCorrectFlags = 1;
                submitItems = 0;
                submitScore = 0.0f;

                for (j = 0; j < submit.answerCardList.size(); j++) {
                    answerCard = submit.answerCardList.get(j);
                    for (ii = 0; ii < answerCard.questionAnserLineList.size(); ii++) {
                        answerLine = answerCard.questionAnserLineList.get(ii);
                        for (jj = 0; jj < answerLine.questionAnserItemList.size(); jj++) {
                            answerItem = answerLine.questionAnserItemList.get(jj);
                            submitItems++;

                            if (answerItem.isCorrect == 0) {
                                submitCorrectFlags = 0;
                            } else {
                                submitScore += answerItem.score;
                                submit.alreadyCorrectItems++;
                                item = homework.hashQuestionItem.get(answerItem.itemSeq);
                                if (item != null) {
                                    item.alreadyCorrectedStudents++;
                                }

                            }
                        }
                    }
                }

                if (submitCorrectFlags == 1 && submitItems == homework.maxQuestionItem) {
                    if (submit.state != 2) {
                        submit.state = 2;
                        if (submit.score != submitScore) {
                            submit.score = submitScore;
                        }
                        submitList.add(submit);
                    } else {
                        if (submit.score != submitScore) {
                            submit.score = submitScore;
                            submitList.add(submit);
                        }

                    }
                } else {
                    if (submitItems > 0) {
                        if (submit.state == 2) {
                            submit.state = 1;
                            if (submit.score != submitScore) {
                                submit.score = submitScore;
                            }
                            submitList.add(submit);
                        } else {
                            if (submit.score != submitScore) {
                                submit.score = submitScore;
                                submitList.add(submit);
                            }
                        }
                    }
                }

            }
        } while (false);

        Transaction.correctHomeworkLock.writeLock().unlock();

        if (submitList.size() > 0) {
            Transaction.buildSetHomeworkSubmitCorrectStateTransaction(submitList);
            submitList.clear();
        }

        return;
    }

    public static int parseQuestionItemClassTotalWithoutLock(DbHomework homework) {

        // Computes homework-level and per-item class statistics, once per homework, after items,
        // answer cards and submits are all fetched. The caller is expected to hold
        // correctHomeworkLock. It then reports completion and sends all item totals.
        int tmpalreadyCorrectedStudents;
        int alreadyCorrectedStudents;
        int fullScoreStudents;
        int zeroScoreStudents;

        float countScore;
        float maxScore;
        float minScore;

        int i, j, k, l, m;

        DbHomeworkSubmit submit;
        DbHomeworkAnswerCard answerCard;
        DbQuestionAnswerLine answerLine;
        DbQuestionAnswerItem answerItem;
        DbQuestionAnswerSelect answerAnswerSelect;

        DbHomeworkItemClassTotal total;

        do {

            if (homework.isParseItemTotal != 0) {
                break;
            }

            if (homework.getQuestionItemState != 2) {
                break;
            }

            if (homework.getAnswerCardState != 2) {
                break;
            }

            if (homework.getSubmitState != 2) {
                break;
            }

            // The rows are rebuilt when their count differs from maxQuestionItem; otherwise the
            // existing rows are zeroed in place and keep their item identity.
            if (homework.itemClassTotalList.size() != homework.maxQuestionItem) {
                homework.itemClassTotalList.clear();

                if (homework.maxQuestionItem > 0) {

                    for (i = 0; i < homework.maxQuestionItem; i++) {

                        total = new DbInterface().new DbHomeworkItemClassTotal();
                        // Expects item sequences 1 to maxQuestionItem to be present in
                        // hashQuestionItem, since row i is built from the item with itemSeq i+1.
                        DbQuestionItem item = homework.hashQuestionItem.get(i + 1);

                        total.homeworkID = homework.homeworkID;
                        total.classID = homework.classID;

                        total.questionItemID = item.questionItemID;
                        total.questionID = item.questionID;
                        total.itemType = item.itemType;
                        total.itemSeq = item.itemSeq;
                        total.fullScore = item.fullScore;

                        total.maxScore = 0;
                        total.minScore = -1;
                        total.averageScore = 0;
                        total.countScore = 0;

                        total.correctUsers = 0;
                        total.errorUsers = (byte) 0;
                        total.halfUsers = (byte) 0;
                        total.scoreRate = 0.0f;
                        total.lossRate = 0.0f;

                        total.fullScoreStudents = 0;
                        total.zeroScoreStudents = 0;
                        total.fullScoreRate = 0.0f;
                        total.zeroScoreRate = 0.0f;

                        total.aStudents = 0;
                        total.bStudents = 0;
                        total.cStudents = 0;
                        total.dStudents = 0;
                        total.eStudents = 0;
                        total.fStudents = 0;
                        total.gStudents = 0;

                        homework.itemClassTotalList.add(total);
                    }
                }

            } else {

                for (i = 0; i < homework.maxQuestionItem; i++) {

                    total = homework.itemClassTotalList.get(i);

                    total.maxScore = 0;
                    total.minScore = -1;
                    total.averageScore = 0;
                    total.countScore = 0;

                    total.correctUsers = 0;
                    total.errorUsers = 0;
                    total.halfUsers = 0;
                    total.scoreRate = 0.0f;
                    total.lossRate = 0.0f;

                    total.fullScoreStudents = 0;
                    total.zeroScoreStudents = 0;
                    total.fullScoreRate = 0.0f;
                    total.zeroScoreRate = 0.0f;

                    total.aStudents = 0;
                    total.bStudents = 0;
                    total.cStudents = 0;
                    total.dStudents = 0;
                    total.eStudents = 0;
                    total.fStudents = 0;
                    total.gStudents = 0;

                }
            }

            // Homework-level figures use submits with isHasCorrected 1, while
            // alreadyCorrectedStudents counts submits in state 2. The two counts can differ.
            alreadyCorrectedStudents = 0;
            tmpalreadyCorrectedStudents = 0;

            fullScoreStudents = 0;
            zeroScoreStudents = 0;

            countScore = 0.0f;
            maxScore = 0;
            minScore = -1;
            for (i = 0; i < homework.homeworkSubmitList.size(); i++) {

                submit = homework.homeworkSubmitList.get(i);
                if (submit.state == 2) {//已经批改啦
                    alreadyCorrectedStudents++;
                }

                if (submit.isHasCorrected == (byte) 1) {

                    tmpalreadyCorrectedStudents++;

                    if (submit.score == homework.fullScore) {
                        fullScoreStudents++;
                    }

                    if (submit.score == 0) {
                        zeroScoreStudents++;
                    }

                    countScore = countScore + submit.score;

                    // The maximum starts at 0 and the minimum at -1, so the first corrected score
                    // always sets the minimum, and a later score replaces a maximum of 0.
                    if (maxScore == 0 || maxScore < submit.score) {
                        maxScore = submit.score;
                    }

                    if (minScore == -1 || minScore > submit.score) {
                        minScore = submit.score;
                    }
                }
            }

            homework.fullScoreStudents = fullScoreStudents;
            homework.zeroScoreStudents = zeroScoreStudents;
            homework.alreadyCorrectedStudents = alreadyCorrectedStudents;

            if (tmpalreadyCorrectedStudents > 0) {
                homework.maxScore = maxScore;
                homework.minScore = minScore;
                // Example: corrected scores 10, 0 and 5 with fullScore 10 give average 5,
                // scoreRate 100*15/(3*10) = 50, lossRate 50, and full and zero rates of 33.3 each.
                homework.averageScore = countScore / tmpalreadyCorrectedStudents;
                homework.scoreRate = 100 * countScore / (tmpalreadyCorrectedStudents * homework.fullScore);
                homework.lossRate = 100 - homework.scoreRate;

                homework.fullScoreRate = (float) (homework.fullScoreStudents * 100) / tmpalreadyCorrectedStudents;
                homework.zeroScoreRate = (float) (homework.zeroScoreStudents * 100) / tmpalreadyCorrectedStudents;
            }

            for (i = 0; i < homework.homeworkSubmitList.size(); i++) {

                submit = homework.homeworkSubmitList.get(i);

                for (j = 0; j < submit.answerCardList.size(); j++) {

                    answerCard = submit.answerCardList.get(j);
                    for (k = 0; k < answerCard.questionAnserLineList.size(); k++) {

                        answerLine = answerCard.questionAnserLineList.get(k);
                        for (l = 0; l < answerLine.questionAnserItemList.size(); l++) {

                            answerItem = answerLine.questionAnserItemList.get(l);

                            // Picks row itemSeq-1, so every answer item's itemSeq must lie between
                            // 1 and the number of rows.
                            total = homework.itemClassTotalList.get(answerItem.itemSeq - 1);

                            if (answerItem.isCorrect == 1
                                    || answerItem.isCorrect == 2
                                    || answerItem.isCorrect == 3) {

                                // Option tallies follow the answer line's itemType. Type 1 also
                                // raises maxItemSelects to the largest selectSeq met, selected or
                                // not.
                                if (answerLine.itemType == 1) {

                                    for (m = 0; m < answerItem.questionAnserSelectList.size(); m++) {

                                        answerAnswerSelect = answerItem.questionAnserSelectList.get(m);
                                        if (answerAnswerSelect.selectSeq > homework.maxItemSelects) {
                                            homework.maxItemSelects = answerAnswerSelect.selectSeq;
                                        }

                                        if (answerAnswerSelect.isSelected == 1) {
                                            if (answerAnswerSelect.selectSeq == 1) {
                                                total.aStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 2) {
                                                total.bStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 3) {
                                                total.cStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 4) {
                                                total.dStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 5) {
                                                total.eStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 6) {
                                                total.fStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 7) {
                                                total.gStudents++;
                                            }
                                        }
                                    }
                                } else if (answerLine.itemType == 2) {
                                    for (m = 0; m < answerItem.questionAnserSelectList.size(); m++) {

                                        answerAnswerSelect = answerItem.questionAnserSelectList.get(m);
                                        if (answerAnswerSelect.isSelected == 1) {
                                            if (answerAnswerSelect.selectSeq == 1) {
                                                total.aStudents++;
                                            } else if (answerAnswerSelect.selectSeq == 2) {
                                                total.bStudents++;
                                            }

                                        }
                                    }
                                }

                                total.countScore += answerItem.score;

                                if (total.maxScore < answerItem.score) {
                                    total.maxScore = answerItem.score;
                                }

                                if (total.minScore == -1 || total.minScore > answerItem.score) {
                                    total.minScore = answerItem.score;
                                }

                                if (answerItem.isCorrect == 1) {
                                    total.correctUsers++;
                                } else if (answerItem.isCorrect == 2) {
                                    total.errorUsers++;
                                } else if (answerItem.isCorrect == 3) {
                                    total.halfUsers++;
                                }

                                // The else makes the two counts exclusive. When fullScore is 0, a
                                // score of 0 counts as full, never as zero.
                                if (answerItem.score == total.fullScore) {
                                    total.fullScoreStudents++;
                                } else if (answerItem.score == 0) {
                                    total.zeroScoreStudents++;
                                }
                            }
                        }
                    }
                }
            }

            for (i = 0; i < homework.itemClassTotalList.size(); i++) {

                total = homework.itemClassTotalList.get(i);
                // A row with no graded answers gets zero rates and a minScore of 0 instead of the
                // -1 marker.
                if (total.correctUsers <= 0 && total.errorUsers <= 0 && total.halfUsers <= 0) {

                    total.averageScore = 0;
                    total.scoreRate = 0;
                    total.lossRate = 0;
                    total.fullScoreRate = 0;
                    total.zeroScoreRate = 0;
                    total.minScore = 0;

                    continue;
                }

                // Example: scores 2, 1 and 0 on an item with fullScore 2, graded 1, 3 and 2, give
                // average 1, scoreRate 50, lossRate 50, full rate 33.3 and zero rate 33.3.
                total.averageScore = total.countScore / (total.correctUsers + total.errorUsers + total.halfUsers);
                total.scoreRate = total.countScore * 100 / ((total.correctUsers + total.errorUsers + total.halfUsers) * total.fullScore);
                total.lossRate = 100 - total.scoreRate;

                total.fullScoreRate = (float) (total.fullScoreStudents * 100) / (total.correctUsers + total.errorUsers + total.halfUsers);
                total.zeroScoreRate = (float) (total.zeroScoreStudents * 100) / (total.correctUsers + total.errorUsers + total.halfUsers);

            }

            homework.isParseItemTotal = 1;

            // correctState becomes 2, with one transaction, only on the first pass where every
            // expected submit is in state 2.
            if (alreadyCorrectedStudents == homework.shouldSubmitstudents) {
                if (homework.correctState != 2) {
                    homework.correctState = 2;
                    Transaction.buildSetHomeworkCorrectStateTransaction(homework);
                }
            }

            Transaction.buildSetHomeworkItemClassTotalTransaction(homework);

        } while (false);

        return 0;
    }

	// pAllCorrectList : 该题目的作答项列表
	// 本函数独立运行无锁
	public static int parseQuestionSingleItemClassTotalWithoutLock(DbHomework phomework, int pItemSeq, ArrayList<DbQuestionAnswerItem> pAllCorrectList)
	{
		// Recomputes homework-level figures and one item's class row after a single item's grade
		// changed. pAllCorrectList supplies that item's answers across students. The row's
		// itemType decides the option tallies, and the completion check and the row transaction
		// follow.
		int alreadyCorrectedStudents = 0;
		int tmpalreadyCorrectedStudents = 0;
		int nFullScoreStudents=0;			// 满分人数
		int nZeroScoreStudents=0;			// 零分人数
		float nCountScore=0F;				// 总成绩
		float maxScore = 0F;
		float minScore = -1F;
		
		// 根据本次作业总体考试成绩，修订对应的考试科目最高分 最低分纪录
		caculateCorrectQuestionItemStudentsWithCorrected(phomework);
		// The recount runs first so that submit states and scores are current before the class
		// figures are taken; it takes correctHomeworkLock itself.
		for(int i=0; i<phomework.homeworkSubmitList.size(); i++)
		{
			DbHomeworkSubmit divHomeworkSubmit = phomework.homeworkSubmitList.get(i); // 获取该学生的作答和批改信息
			
			// 如果该生已完成 计数
			if(divHomeworkSubmit.state == 2) 
			{       
			    alreadyCorrectedStudents++;
			}
			
			// 计算成绩（用于统计成绩项）
			if(divHomeworkSubmit.isHasCorrected==1)
			{       
			    tmpalreadyCorrectedStudents++;
			    
			    if(divHomeworkSubmit.score==phomework.fullScore)
			    {
			    	nFullScoreStudents++;
			    }
			    
			    if(divHomeworkSubmit.score==0f)
			    {
			    	nZeroScoreStudents++;
			    }
			    
			    nCountScore+=divHomeworkSubmit.score;
			    
			    if(maxScore==0f || maxScore<divHomeworkSubmit.score)
			    {
			    	maxScore = divHomeworkSubmit.score;
			    }
			    
			    if(minScore==-1f || minScore>divHomeworkSubmit.score)
			    {
			    	minScore = divHomeworkSubmit.score;
			    }
			} // if hasCorrect
		}// for
		phomework.fullScoreStudents = nFullScoreStudents ;
		phomework.zeroScoreStudents = nZeroScoreStudents ;
		
		phomework.alreadyCorrectedStudents = alreadyCorrectedStudents;		// 统计目前的批改状态
		if(tmpalreadyCorrectedStudents>0)
		{
			phomework.maxScore = maxScore;
			phomework.minScore = minScore;
			phomework.averageScore = nCountScore/tmpalreadyCorrectedStudents;
			phomework.scoreRate = nCountScore*100f/(tmpalreadyCorrectedStudents*phomework.fullScore);
			phomework.lossRate = 100f - phomework.scoreRate;  // 失分率
			phomework.fullScoreRate = (float) (phomework.fullScoreStudents*100)/tmpalreadyCorrectedStudents; // 满分率
			phomework.zeroScoreRate = (float) (phomework.zeroScoreStudents*100)/tmpalreadyCorrectedStudents; // 零分率			
		}
		
		// 循环该题目的每个作答项，修改对应成绩项，修改对应题目选项的全班信息（班级选择人数分布统计）
		DbHomeworkItemClassTotal pidiClassTotal = phomework.itemClassTotalList.get(pItemSeq-1);
		// Only row pItemSeq-1 is reset and refilled, from pAllCorrectList rather than by walking
		// the submits, so rows of other items keep their values.
		pidiClassTotal.maxScore = 0f;           	// 本题最高分
		pidiClassTotal.minScore = -1f ;            // 本题最低分 初始为-1 判断第一个值(0,正值)
		pidiClassTotal.averageScore = 0f;         // 本题班级平均数
		pidiClassTotal.countScore = 0f;          	// 本题班级总成绩
		pidiClassTotal.correctUsers = 0;         	// 本题全对人数
		pidiClassTotal.errorUsers = 0;		       // 本题全错人数
		pidiClassTotal.halfUsers = 0;				// 本题半对人数
		pidiClassTotal.scoreRate = 0F;            // 本题全班得分率(所有人平均得分/满分)
		pidiClassTotal.lossRate = 0F;       	    // 本题全班失分率(所有人平均失分)/满分)
		pidiClassTotal.fullScoreStudents = 0;		// 满分学生个数
		pidiClassTotal.zeroScoreStudents = 0;		// 零分学生个数
		pidiClassTotal.fullScoreRate = 0F;		// 满分学生比例
		pidiClassTotal.zeroScoreRate = 0F;		// 零分学生比例
		pidiClassTotal.aStudents = 0;            // 本题 A选择队的人数
		pidiClassTotal.bStudents = 0;            // 本题 B选择队的人数
		pidiClassTotal.cStudents = 0;            // 本题 C选择队的人数
		pidiClassTotal.dStudents = 0;            // 本题 D选择队的人数
		pidiClassTotal.eStudents = 0;            // 本题 E选择队的人数
		pidiClassTotal.fStudents = 0;            // 本题 F选择队的人数
		pidiClassTotal.gStudents = 0;            // 本题 G选择队的人数
		for(int i=0;i<pAllCorrectList.size();i++)
		{
			DbQuestionAnswerItem divAnswerItem = pAllCorrectList.get(i);
			
			if(divAnswerItem.isCorrect==1 || divAnswerItem.isCorrect==2 || divAnswerItem.isCorrect==3 )  
			{      
				if(pidiClassTotal.itemType==1)         // 单选项
				{                                                                        // 班级映射该学生的选择结果
					for(int m=0;m<divAnswerItem.questionAnserSelectList.size();m++)  // 获取该项作答中的所有选择项,并计数到相关的选择项上 单选项
					{
						DbQuestionAnswerSelect divAnswerSelect = divAnswerItem.questionAnserSelectList.get(m);
						
						if(divAnswerSelect.selectSeq>phomework.maxItemSelects)
						{
							phomework.maxItemSelects = divAnswerSelect.selectSeq;
						}
						
						if(divAnswerSelect.isSelected==1)
						{
							if(divAnswerSelect.selectSeq==1) 
							{       
							    pidiClassTotal.aStudents++;                  // 选择A项人数加1
							}
							else if(divAnswerSelect.selectSeq==2) 
							{
								pidiClassTotal.bStudents++;                  // 选择B项人数加1
							}
							else if(divAnswerSelect.selectSeq==3) 
							{
								pidiClassTotal.cStudents++;                  // 选择C项人数加1
							}
							else if(divAnswerSelect.selectSeq==4) 
							{
								pidiClassTotal.dStudents++;                  // 选择D项人数加1
							}
							else if(divAnswerSelect.selectSeq==5) 
							{
								pidiClassTotal.eStudents++;                  // 选择E项人数加1
							}
							else if(divAnswerSelect.selectSeq==6) 
							{
								pidiClassTotal.fStudents++;                  // 选择F项人数加1
							}	
							else if(divAnswerSelect.selectSeq==7) 
							{
								pidiClassTotal.gStudents++;                  // 选择G项人数加1
							}								
						} // if isSelect
					}  // for selectList
				} else 
				{
					if(pidiClassTotal.itemType==2)    // 多选项
					{
						for(int m=0;m<divAnswerItem.questionAnserSelectList.size();m++)  // 获取该项作答中的所有选择项,并计数到相关的选择项上
						{
							DbQuestionAnswerSelect divAnswerSelect = divAnswerItem.questionAnserSelectList.get(m);
							
							if(divAnswerSelect.isSelected==1)
							{
								if(divAnswerSelect.selectSeq==1) 
								{       
								    pidiClassTotal.aStudents++;                  // 选择A项人数加1
								}
								else if(divAnswerSelect.selectSeq==2) 
								{
									pidiClassTotal.bStudents++;                  // 选择B项人数加1
								}
							}             // if isSelect
						}   // for selectList
					}  // if itemType==2
				} // if itemType==1
				
				pidiClassTotal.countScore+=divAnswerItem.score;                  // 班级得分累加
				
				if(pidiClassTotal.maxScore<divAnswerItem.score)
				{
					pidiClassTotal.maxScore = divAnswerItem.score;               // 更新最高分(针对该题的统计表)
				}
				
				if(pidiClassTotal.minScore==-1f || pidiClassTotal.minScore>divAnswerItem.score)
				{
					pidiClassTotal.minScore = divAnswerItem.score;               // 更新最低分(针对该题的统计表)
				}
				
				if(divAnswerItem.isCorrect==1)
				{
					pidiClassTotal.correctUsers++; 
				}
				else  
				{
					if(divAnswerItem.isCorrect==2)
					{
						pidiClassTotal.errorUsers++;    
					}else
					{
						if(divAnswerItem.isCorrect==3)
						{
							pidiClassTotal.halfUsers++;
						}
					}
				}
				
				if(divAnswerItem.score==pidiClassTotal.fullScore)
				{
					pidiClassTotal.fullScoreStudents++;
				}else
				{
					if(divAnswerItem.score==0f)
					{
						pidiClassTotal.zeroScoreStudents++;
					}			
				}
			}   // if isCorrect==1, 2 or 3
		}  // for allCorrectItemList
		
		// 计算本题的平均分和得分率
		if(pidiClassTotal.correctUsers>0 || pidiClassTotal.errorUsers>0 || pidiClassTotal.halfUsers>0)
		{
			// Same rate formulas as parseQuestionItemClassTotalWithoutLock, divided by the number
			// of graded answers in pAllCorrectList.
			pidiClassTotal.averageScore = pidiClassTotal.countScore/(pidiClassTotal.correctUsers+pidiClassTotal.errorUsers+pidiClassTotal.halfUsers);   // 平均分
			pidiClassTotal.scoreRate = pidiClassTotal.countScore*100f/((pidiClassTotal.correctUsers+pidiClassTotal.errorUsers+pidiClassTotal.halfUsers)*pidiClassTotal.fullScore); // 得分率
			pidiClassTotal.lossRate = 100f - pidiClassTotal.scoreRate ;
			pidiClassTotal.fullScoreRate = (float)(pidiClassTotal.fullScoreStudents*100)/(pidiClassTotal.correctUsers+pidiClassTotal.errorUsers+pidiClassTotal.halfUsers);   // 满分率
			pidiClassTotal.zeroScoreRate = (float)(pidiClassTotal.zeroScoreStudents*100)/(pidiClassTotal.correctUsers+pidiClassTotal.errorUsers+pidiClassTotal.halfUsers);   // 零分率
		}else
		{
			pidiClassTotal.averageScore = 0f;
			pidiClassTotal.scoreRate = 0f;
			pidiClassTotal.lossRate = 0f;
			pidiClassTotal.fullScoreRate = 0f;
			pidiClassTotal.zeroScoreRate = 0f;
			pidiClassTotal.minScore = 0f;
		}
		
		if(alreadyCorrectedStudents==phomework.shouldSubmitstudents)   // 批改完成
		{
			if(phomework.correctState!=2)
			{
				phomework.correctState=2;
				Transaction.buildSetHomeworkCorrectStateTransaction(phomework);
			}
		}
		
		// Only this one row is sent, through the single-item transaction, after any completion
		// transaction.
		Transaction.buildSetSingleHomeworkItemClassTotalTransaction(pidiClassTotal); // 设置某道题目的班级统计信息
		
		return(0);
	}	// end of function parseQuestionSingleItemClassTotalWithoutLock
	
	// 本函数独立运行无锁
	public static int parseStudentQuestionItemClassTotalWithoutLock(DbHomework phomework)
	{
		// Recomputes homework-level figures and every item row by walking all submits, without the
		// fetch checks or the run-once flag of parseQuestionItemClassTotalWithoutLock. It ends by
		// reporting completion if reached and sending all item totals.
		int alreadyCorrectedStudents = 0;
		int tmpalreadyCorrectedStudents = 0;
		int nFullScoreStudents=0;			// 满分人数
		int nZeroScoreStudents=0;			// 零分人数
		float nCountScore=0F;				// 总成绩
		float maxScore = 0F;
		float minScore = -1F;
		
		// 根据本次作业总体考试成绩，修订对应的考试科目最高分 最低分纪录
		caculateCorrectQuestionItemStudentsWithCorrected(phomework);
		for(int i=0; i<phomework.homeworkSubmitList.size(); i++)
		{
			DbHomeworkSubmit divHomeworkSubmit = phomework.homeworkSubmitList.get(i); // 获取该学生的作答和批改信息
			if(divHomeworkSubmit.state == 2) 
			{       
			    alreadyCorrectedStudents++;
			}
			if(divHomeworkSubmit.isHasCorrected==1)
			{       
			    tmpalreadyCorrectedStudents++;
			    
			    if(divHomeworkSubmit.score==phomework.fullScore)
			    {
			    	nFullScoreStudents++;
			    }
			    
			    if(divHomeworkSubmit.score==0f)
			    {
			    	nZeroScoreStudents++;
			    }
			    
			    nCountScore+=divHomeworkSubmit.score;
			    
			    if(maxScore==0f || maxScore<divHomeworkSubmit.score)
			    {
			    	maxScore = divHomeworkSubmit.score;
			    }
			    
			    if(minScore==-1f || minScore>divHomeworkSubmit.score)
			    {
			    	minScore = divHomeworkSubmit.score;
			    }
			}
		}
		phomework.fullScoreStudents = nFullScoreStudents ;
		phomework.zeroScoreStudents = nZeroScoreStudents ;
		phomework.alreadyCorrectedStudents = alreadyCorrectedStudents;		// 统计目前的批改状态
		if(tmpalreadyCorrectedStudents>0)
		{
			phomework.maxScore = maxScore;
			phomework.minScore = minScore;
			phomework.averageScore = nCountScore/tmpalreadyCorrectedStudents;
			phomework.scoreRate = nCountScore*100f/(tmpalreadyCorrectedStudents*phomework.fullScore);
			phomework.lossRate = 100f - phomework.scoreRate;
			phomework.fullScoreRate = (float) (phomework.fullScoreStudents*100)/tmpalreadyCorrectedStudents;
			phomework.zeroScoreRate = (float) (phomework.zeroScoreStudents*100)/tmpalreadyCorrectedStudents;
		}
		
		// 循环每个已作答学生的每道题目,并匹配对应题目，修改对应成绩项，修改对应题目选项的全班信息（班级选择人数分布统计）
		for(int i=0; i<phomework.maxQuestionItem; i++)
		{
			// Resets the first maxQuestionItem rows. The list must already hold at least that
			// many, which parseQuestionItemClassTotalWithoutLock ensures when it sizes the list.
			DbHomeworkItemClassTotal pidiClassTotal = phomework.itemClassTotalList.get(i);
			pidiClassTotal.maxScore = 0f;           	// 本题最高分
			pidiClassTotal.minScore = -1f ;            // 本题最低分 初始为-1 判断第一个值(0,正值)
			pidiClassTotal.averageScore = 0f;         // 本题班级平均数
			pidiClassTotal.countScore = 0f;          	// 本题班级总成绩
			pidiClassTotal.correctUsers = 0;         	// 本题全对人数
			pidiClassTotal.errorUsers = 0;		       // 本题全错人数
			pidiClassTotal.halfUsers = 0;				// 本题半对人数
			pidiClassTotal.scoreRate = 0F;            // 本题全班得分率(所有人平均得分/满分)
			pidiClassTotal.lossRate = 0F;       	    // 本题全班失分率(所有人平均失分)/满分)
			pidiClassTotal.fullScoreStudents = 0;		// 满分学生个数
			pidiClassTotal.zeroScoreStudents = 0;		// 零分学生个数
			pidiClassTotal.fullScoreRate = 0F;		// 满分学生比例
			pidiClassTotal.zeroScoreRate = 0F;		// 零分学生比例
			pidiClassTotal.aStudents = 0;            // 本题 A选择队的人数
			pidiClassTotal.bStudents = 0;            // 本题 B选择队的人数
			pidiClassTotal.cStudents = 0;            // 本题 C选择队的人数
			pidiClassTotal.dStudents = 0;            // 本题 D选择队的人数
			pidiClassTotal.eStudents = 0;            // 本题 E选择队的人数
			pidiClassTotal.fStudents = 0;            // 本题 F选择队的人数
			pidiClassTotal.gStudents = 0;            // 本题 G选择队的人数
		}
		
		for(int i=0; i<phomework.homeworkSubmitList.size(); i++)
		{
			DbHomeworkSubmit divHomeworkSubmit = phomework.homeworkSubmitList.get(i); // 获取该学生的作答和批改信息
			
			for(int j=0; j<divHomeworkSubmit.answerCardList.size(); j++)
			{
				DbHomeworkAnswerCard divAnswerCard = divHomeworkSubmit.answerCardList.get(j);
				
				for(int k=0; k<divAnswerCard.questionAnserLineList.size(); k++)
				{
					DbQuestionAnswerLine divAnswerLine = divAnswerCard.questionAnserLineList.get(k);
					
					for(int l=0; l<divAnswerLine.questionAnserItemList.size(); l++)
					{
						DbQuestionAnswerItem divAnswerItem = divAnswerLine.questionAnserItemList.get(l);
						
						// Row itemSeq-1 again, so each answer item's itemSeq must fall inside the
						// rows reset above.
						DbHomeworkItemClassTotal pidiClassTotal = phomework.itemClassTotalList.get(divAnswerItem.itemSeq-1);
				
						if(divAnswerItem.isCorrect==1 || divAnswerItem.isCorrect==2 || divAnswerItem.isCorrect==3 )  
						{      
							if(divAnswerLine.itemType==1)         // 单选项
							{                                                                        // 班级映射该学生的选择结果
								for(int m=0;m<divAnswerItem.questionAnserSelectList.size();m++)  // 获取该项作答中的所有选择项,并计数到相关的选择项上 单选项
								{
									DbQuestionAnswerSelect divAnswerSelect = divAnswerItem.questionAnserSelectList.get(m);
									
									if(divAnswerSelect.selectSeq>phomework.maxItemSelects)
									{
										phomework.maxItemSelects = divAnswerSelect.selectSeq;
									}
									
									if(divAnswerSelect.isSelected==1)
									{
										if(divAnswerSelect.selectSeq==1) 
										{       
										    pidiClassTotal.aStudents++;                  // 选择A项人数加1
										}
										else if(divAnswerSelect.selectSeq==2) 
										{
											pidiClassTotal.bStudents++;                  // 选择B项人数加1
										}
										else if(divAnswerSelect.selectSeq==3) 
										{
											pidiClassTotal.cStudents++;                  // 选择C项人数加1
										}
										else if(divAnswerSelect.selectSeq==4) 
										{
											pidiClassTotal.dStudents++;                  // 选择D项人数加1
										}
										else if(divAnswerSelect.selectSeq==5) 
										{
											pidiClassTotal.eStudents++;                  // 选择E项人数加1
										}
										else if(divAnswerSelect.selectSeq==6) 
										{
											pidiClassTotal.fStudents++;                  // 选择F项人数加1
										}	
										else if(divAnswerSelect.selectSeq==7) 
										{
											pidiClassTotal.gStudents++;                  // 选择G项人数加1
										}								
									} // if isSelect
								}  // for selectList
							} else 
							{
								if(divAnswerLine.itemType==2)    // 多选项
								{
									for(int m=0;m<divAnswerItem.questionAnserSelectList.size();m++)  // 获取该项作答中的所有选择项,并计数到相关的选择项上
									{
										DbQuestionAnswerSelect divAnswerSelect = divAnswerItem.questionAnserSelectList.get(m);
										
										if(divAnswerSelect.isSelected==1)
										{
											if(divAnswerSelect.selectSeq==1) 
											{       
											    pidiClassTotal.aStudents++;                  // 选择A项人数加1
											}
											else if(divAnswerSelect.selectSeq==2) 
											{
												pidiClassTotal.bStudents++;                  // 选择B项人数加1
											}
										}             // if isSelect
									}   // for selectList
								}  // if itemType==2
							} // if itemType==1
							
							pidiClassTotal.countScore+=divAnswerItem.score;                  // 班级得分累加
							
							if(pidiClassTotal.maxScore<divAnswerItem.score)
							{
								pidiClassTotal.maxScore = divAnswerItem.score;               // 更新最高分(针对该题的统计表)
							}
							
							if(pidiClassTotal.minScore==-1f || pidiClassTotal.minScore>divAnswerItem.score)
							{
								pidiClassTotal.minScore = divAnswerItem.score;               // 更新最低分(针对该题的统计表)
							}
							
							if(divAnswerItem.isCorrect==1)
							{
								pidiClassTotal.correctUsers++; 
							}
							else  
							{
								if(divAnswerItem.isCorrect==2)
								{
									pidiClassTotal.errorUsers++;    
								}else
								{
									if(divAnswerItem.isCorrect==3)
									{
										pidiClassTotal.halfUsers++;
									}
								}
							}
							
							if(divAnswerItem.score==pidiClassTotal.fullScore)
							{
								pidiClassTotal.fullScoreStudents++;
							}else
							{
								if(divAnswerItem.score==0f)
								{
									pidiClassTotal.zeroScoreStudents++;
								}			
							}  
						}   // if isCorrect==1, 2 or 3
					}  // for answer items
				}  // do question line	
			}  // do question card
		}
		
		// Rates are derived for every row in the list, and a row with no graded answers gets zeros
		// and a minScore of 0.
		for(int i=0; i<phomework.itemClassTotalList.size(); i++)
		{
			DbHomeworkItemClassTotal pidiClassTotal = phomework.itemClassTotalList.get(i);
			
			// 计算本题的平均分和得分率
			if(pidiClassTotal.correctUsers>0 || pidiClassTotal.errorUsers>0 || pidiClassTotal.halfUsers>0)
			{
				pidiClassTotal.averageScore = pidiClassTotal.countScore/(pidiClassTotal.correctUsers+pidiClassTotal.errorUsers+pidiClassTotal.halfUsers);   // 平均分
				pidiClassTotal.scoreRate = pidiClassTotal.countScore*100f/((pidiClassTotal.correctUsers+pidiClassTotal.errorUsers+pidiClassTotal.halfUsers)*pidiClassTotal.fullScore); // 得分率
				pidiClassTotal.lossRate = 100f - pidiClassTotal.scoreRate ;
				pidiClassTotal.fullScoreRate = (float)(pidiClassTotal.fullScoreStudents*100)/(pidiClassTotal.correctUsers+pidiClassTotal.errorUsers+pidiClassTotal.halfUsers);   // 满分率
				pidiClassTotal.zeroScoreRate = (float)(pidiClassTotal.zeroScoreStudents*100)/(pidiClassTotal.correctUsers+pidiClassTotal.errorUsers+pidiClassTotal.halfUsers);   // 零分率
			}else
			{
				pidiClassTotal.averageScore = 0f;
				pidiClassTotal.scoreRate = 0f;
				pidiClassTotal.lossRate = 0f;
				pidiClassTotal.fullScoreRate = 0f;
				pidiClassTotal.zeroScoreRate = 0f;
				pidiClassTotal.minScore = 0f;
			}
			
		}
		
		if(alreadyCorrectedStudents==phomework.shouldSubmitstudents)   // 批改完成
		{
			if(phomework.correctState!=2)
			{
				phomework.correctState=2;
				Transaction.buildSetHomeworkCorrectStateTransaction(phomework);
			}
		}
		Transaction.buildSetHomeworkItemClassTotalTransaction(phomework); // 设置全部题目的班级统计信息
		
		
		return(0);
	}

	public static void autoCorrectQuestionOtherItem(DbHomework phomework,DbQuestionAnswerItem panswerItem)
	{
		// Regrades one item sequence for every student against the current standard answer.
		// Changed items and one type-3 record per changed student are sent after unlocking.
		ArrayList<DbQuestionAnswerItem> alldivAnswerItemList = new ArrayList<DbQuestionAnswerItem>();
		ArrayList<DbQuestionAnswer> alldivAnswerList = new ArrayList<DbQuestionAnswer>();
		
		// 锁定数据
		Transaction.correctHomeworkLock.writeLock().lock();
		
		// The item definition is looked up by panswerItem's itemSeq and read for every student
		// below, so an item with that sequence must exist in hashQuestionItem.
		DbQuestionItem divQuestionItem = phomework.hashQuestionItem.get(panswerItem.itemSeq);
		for(int i=0; i<phomework.homeworkSubmitList.size(); i++)
		{
			// 每个学生只处理第一个对应题号的作答项
			boolean isFindAnswerItem = false;
			boolean isUploadAnswer = false;
			DbHomeworkSubmit divHomeworkSubmit = phomework.homeworkSubmitList.get(i);
			
			// Only the first answer item with the given itemSeq is looked at per student; the loop
			// conditions stop every level once it is found.
			for(int j=0; j<divHomeworkSubmit.answerCardList.size() && isFindAnswerItem==false; j++)
			{
				DbHomeworkAnswerCard divAnswerCard = divHomeworkSubmit.answerCardList.get(j);
				
				for(int k=0; k<divAnswerCard.questionAnserLineList.size() && isFindAnswerItem==false; k++)
				{
					DbQuestionAnswerLine divAnswerLine = divAnswerCard.questionAnserLineList.get(k);
					
					for(int l=0; l<divAnswerLine.questionAnserItemList.size() && isFindAnswerItem==false; l++)
					{
						DbQuestionAnswerItem divAnswerItem = divAnswerLine.questionAnserItemList.get(l);
				
						if(divAnswerItem.itemSeq==panswerItem.itemSeq)
						{
							// The student whose item is panswerItem itself, matched by
							// questionAnswerID, is skipped entirely.
							if(divAnswerItem.questionAnswerID == panswerItem.questionAnswerID)
							{
								isFindAnswerItem = true;
								break;
							}
							
							// 如果是单选项，判断作答是否正确
							if(divQuestionItem.itemType==1)
							{
								// An exact string match with the standard answer sets full marks,
								// and anything else sets zero. Items already holding the target
								// grade are left alone and not re-sent.
								if(divAnswerItem.studentAnswer!=null && divQuestionItem.standardAnswer.equals(divAnswerItem.studentAnswer))
								{
									// 修改该学生该作答项的批改结果为全对
									if(divAnswerItem.isCorrect != 1)
									{
										divAnswerItem.isCorrect = 1;
										divAnswerItem.score = divQuestionItem.fullScore;
										divAnswerItem.isNewCorrect = 1;
										divAnswerItem.isNewScore = 1;
										
										// 批改项插入批改项目发送数组
										alldivAnswerItemList.add(divAnswerItem);
										
										// 如果该生考试卡没有批改，则插入批改考试卡数组				
										if(isUploadAnswer==false)
										{
											// One type-3 record per student, even though only a
											// single item changes per student in this method.
											DbQuestionAnswer divQuestionAnswer = (new DbInterface()).new DbQuestionAnswer();
											
											divQuestionAnswer.questionAnswerID = divAnswerCard.questionAnswerID;
											divQuestionAnswer.questionCardID = phomework.questionCardID;
											divQuestionAnswer.pageNO = divAnswerCard.pageNO;
											divQuestionAnswer.answerUserID = divAnswerCard.userID;
											divQuestionAnswer.userID = NetInterface.userID;
											divQuestionAnswer.answerType = 3;
											
											alldivAnswerList.add(divQuestionAnswer);
											
											isUploadAnswer = true;
											if(divHomeworkSubmit.isHasCorrected==0)
											{
												divHomeworkSubmit.isHasCorrected=1;
											}
										} // if isUploadAnswer ==false
									} // if correct != 1
								}else
								{
									// 修改该学生该作答项的批改结果为全错
									if(divAnswerItem.isCorrect != 2)
									{
										divAnswerItem.isCorrect = 2;
										divAnswerItem.score = 0f;
										divAnswerItem.isNewCorrect = 1;
										divAnswerItem.isNewScore = 1;
										
										// 批改项插入批改项目发送数组
										alldivAnswerItemList.add(divAnswerItem);
										
										// 如果该生考试卡没有批改，则插入批改考试卡数组				
										if(isUploadAnswer==false) 
										{
											DbQuestionAnswer divQuestionAnswer = (new DbInterface()).new DbQuestionAnswer();
											
											divQuestionAnswer.questionAnswerID = divAnswerCard.questionAnswerID;
											divQuestionAnswer.questionCardID = phomework.questionCardID;
											divQuestionAnswer.pageNO = divAnswerCard.pageNO;
											divQuestionAnswer.answerUserID = divAnswerCard.userID;
											divQuestionAnswer.userID = NetInterface.userID;
											divQuestionAnswer.answerType = 3;
											
											alldivAnswerList.add(divQuestionAnswer);
											
											isUploadAnswer = true;
											if(divHomeworkSubmit.isHasCorrected==0)
											{
												divHomeworkSubmit.isHasCorrected=1;
											}
										}
									} // if correct != 2
								} // if answer equal 
							}else
							{
								// 如果是多选项，判断作答是否正确
								if(divQuestionItem.itemType==2)
								{
									if(divAnswerItem.studentAnswer!=null && divQuestionItem.standardAnswer.equals(divAnswerItem.studentAnswer))
									{
										// 修改该学生该作答项的批改结果为全对
										if(divAnswerItem.isCorrect != 1)
										{
											divAnswerItem.isCorrect = 1;
											divAnswerItem.score = divQuestionItem.fullScore;
											divAnswerItem.isNewCorrect = 1;
											divAnswerItem.isNewScore = 1;
											
											// 批改项插入批改项目发送数组
											alldivAnswerItemList.add(divAnswerItem);
											
											// 如果该生考试卡没有批改，则插入批改考试卡数组				
											if(isUploadAnswer==false)
											{
												DbQuestionAnswer divQuestionAnswer = (new DbInterface()).new DbQuestionAnswer();
												
												divQuestionAnswer.questionAnswerID = divAnswerCard.questionAnswerID;
												divQuestionAnswer.questionCardID = phomework.questionCardID;
												divQuestionAnswer.pageNO = divAnswerCard.pageNO;
												divQuestionAnswer.answerUserID = divAnswerCard.userID;
												divQuestionAnswer.userID = NetInterface.userID;
												divQuestionAnswer.answerType = 3;
												
												alldivAnswerList.add(divQuestionAnswer);
												
												isUploadAnswer = true;
												if(divHomeworkSubmit.isHasCorrected==0)
												{
													divHomeworkSubmit.isHasCorrected=1;
												}
											} // if isUploadAnswer ==false
										} // if correct != 1
									}
									else
									{
										// 修改该学生该作答项的批改结果为全错
										if(divAnswerItem.isCorrect != 2)
										{
											divAnswerItem.isCorrect = 2;
											divAnswerItem.score = 0f;
											divAnswerItem.isNewCorrect = 1;
											divAnswerItem.isNewScore = 1;
											
											// 批改项插入批改项目发送数组
											alldivAnswerItemList.add(divAnswerItem);
											
											// 如果该生考试卡没有批改，则插入批改考试卡数组				
											if(isUploadAnswer==false) 
											{
												DbQuestionAnswer divQuestionAnswer = (new DbInterface()).new DbQuestionAnswer();
												
												divQuestionAnswer.questionAnswerID = divAnswerCard.questionAnswerID;
												divQuestionAnswer.questionCardID = phomework.questionCardID;
												divQuestionAnswer.pageNO = divAnswerCard.pageNO;
												divQuestionAnswer.answerUserID = divAnswerCard.userID;
												divQuestionAnswer.userID = NetInterface.userID;
												divQuestionAnswer.answerType = 3;
												
												alldivAnswerList.add(divQuestionAnswer);
												
												isUploadAnswer = true;
												if(divHomeworkSubmit.isHasCorrected==0)
												{
													divHomeworkSubmit.isHasCorrected=1;
												}
												
											}   // if isUpload == false
										} // if correct != 2
									} // else answer equal 
								} // if itemType==2	
							} // else itemType==1
							
							// Items of other types are also treated as found, so nothing further
							// is checked for that student.
							isFindAnswerItem = true;
							break;							
						} // if itemSeq == item seq		
					} // for l
				} // for k		
			} // for j
		} // for i
		
		// 解除锁定
		Transaction.correctHomeworkLock.writeLock().unlock();
		
		// Both batches are built outside the lock and cleared after sending.
		if(alldivAnswerItemList.size()>0)
		{
			Transaction.buildCorrectQuestionItemStudentAnswerTransaction(alldivAnswerItemList);   // 提交批改成绩
			
			// 清理发送队列，防止重复发送
			alldivAnswerItemList.clear();
		}
		
		if(alldivAnswerList.size()>0)
		{
			Transaction.buildAddQuestionAnswerTaskTransaction(alldivAnswerList);
			
			// 清理传输列表
			alldivAnswerList.clear();
		}
	}

	/**
	 * Rethrows t unchanged, checked or not, without wrapping it. The return type only lets call
	 * sites write "throw sneakyRethrow(e);"; the method never returns normally.
	 */
	private static RuntimeException sneakyRethrow(Throwable t) {
		throw DbInterface.<RuntimeException>sneakyThrow(t);
	}

	/**
	 * The unchecked cast is erased at run time, so t is thrown unchanged. Because T is inferred as
	 * RuntimeException at the call site, the compiler asks for no throws clause.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
