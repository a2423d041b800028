package com.ralvitec.packet;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Every nested type here is a non-static inner class. Each one can only be created through a
 * DbInterface instance, as db.new DbHomework(), and it keeps a reference to that instance.
 */
public class DbInterface {
	/* 作业答题卡 */
	public class DbHomeworkAnswerCard {
		/**
		 * These are plain public fields with no validation. IDs, states and page numbers all start
		 * at 0.
		 */
		public long homeworkID;
		public long userID;
		public long questionAnswerID; // 作业卡对应的作答记录ID
		public int pageNO; // 作答纸张页码
		public int correctState;
		public int hasQuestionAnswer;
		public int uploadDataState;
		public int uploadFileState;
		/**
		 * Both lists start empty and are never null after construction unless reassigned.
		 */
		public ArrayList<DbQuestionAnswer> questionAnswerList; // 作答卡图片列表
		public ArrayList<DbQuestionAnswerLine> questionAnserLineList; // 作答卡行列表

		public DbHomeworkAnswerCard() {
			this.homeworkID = 0;
			this.userID = 0;
			this.questionAnswerID = 0;
			this.pageNO = 0;
			this.correctState = 0;
			this.hasQuestionAnswer = 0;
			this.uploadDataState = 0;
			this.uploadFileState = 0;
			this.questionAnswerList = new ArrayList<DbQuestionAnswer>();
			this.questionAnserLineList = new ArrayList<DbQuestionAnswerLine>();
		}
	}

	/* 学生作业提交数据 */
	public class DbHomeworkSubmit {
		public long homeworkID;
		public long userID;
		public String userName; // 作答人姓名
		public String studentID; // 学号
		/**
		 * score is a float, so sums carry rounding error. For example, 0.1f added ten times does
		 * not give exactly 1.0f.
		 */
		public float score;
		public int state;
		public String submitTime; // 提交时间
		public int getAnswerCardState;
		public int setSubmitScoreState;
		public int isHasCorrected;
		public int alreadySubmitItems;
		public int alreadyCorrectItems;
		/**
		 * answerCardList starts empty, so an unfilled submission iterates as zero cards.
		 */
		public ArrayList<DbHomeworkAnswerCard> answerCardList; // 作业答题卡列表

		public DbHomeworkSubmit() {
			this.homeworkID = 0;
			this.userID = 0;
			this.userName = "";
			this.studentID = "";
			this.score = 0;
			this.state = 0;
			this.submitTime = "";
			this.getAnswerCardState = 0;
			this.setSubmitScoreState = 0;
			this.isHasCorrected = 0;
			this.alreadySubmitItems = 0;
			this.alreadyCorrectItems = 0;
			this.answerCardList = new ArrayList<DbHomeworkAnswerCard>();
		}
	}

	/* 作业题目 */
	public class DbQuestionItem {
		public long questionItemID;
		public long questionID;
		public long rootQuestionID;
		public int itemType;
		public int itemSeq;
		public float fullScore;
		public String standardAnswer;
		public int[] selectAnswer;
		/**
		 * The constructor never assigns hasStandAnswer, so it starts at Java's default of 0, the
		 * same as the fields set explicitly.
		 */
		public int hasStandAnswer;
		public int shouldSubmitstudents;
		public int alreadySubmitStudents;
		public int alreadyCorrectedStudents;
		public int pageNO;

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
			this.selectAnswer = new int[26];
			this.shouldSubmitstudents = 0;
			this.alreadySubmitStudents = 0;
			this.alreadyCorrectedStudents = 0;
			this.pageNO = 0;
		}

	}

	/* 题目得分统计 */
	public class DbHomeworkItemClassTotal {
		public long homeworkID;
		public long classID;
		public String className;
		public long questionItemID;
		public long questionID;
		public long rootQuestionID;
		public int itemType;
		public int itemSeq;
		public float fullScore;
		public float maxScore;
		public float minScore;
		public float averageScore;
		public float countScore;
		public int correctUsers;
		public int errorUsers;
		public int halfUsers;
		/**
		 * scoreRate and lossRate are stored values only. Nothing in this class derives them from
		 * the counts, and they stay 0 until assigned.
		 */
		public float scoreRate;
		public float lossRate;
		public int fullScoreStudents;
		public int zeroScoreStudents;
		public float fullScoreRate;
		public float zeroScoreRate;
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
		public float fullScore;
		public int pages;
		public int correctState;
		public String remark;

		/**
		 * All get/set state fields start at 0 and are only changed by assignment from outside this
		 * class.
		 */
		public int getSubmitState; // 获取提交状态
		public int getQuestionCardState; // 获取作业答题卡状态
		public int getAnswerCardState; // 获取学生作答卡状态
		public int getQuestionItemState; // 获取题目状态
		public int getQuestionItemClassTotalState;
		public int setQuestionItemClassTotalState;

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
		 * maxItemSelects is not tied to the length of DbQuestionItem.selectAnswer, which is always
		 * 26.
		 */
		public int maxItemSelects; // 最大选项数
		public int maxQuestionItem; // 最大题目数
		public int isAutoCorrectQuestionItem; // 是否已做客观题批改
		public int isParseItemTotal; // 是否已做班级题目统计解析
		public int caculateQuestionItemFlags; // 是否已做批阅题目批改计算分析

		public ArrayList<DbQuestionItem> questionItemList;
		/**
		 * This table is keyed by Integer. Looking it up with a long boxes the key to Long, which
		 * never equals an Integer key, so the lookup returns null. Hashtable also throws
		 * NullPointerException on a null key or value.
		 */
		public Hashtable<Integer, DbQuestionItem> hashQuestionItem;
		public DbQuestionCard questionCard;
		public ArrayList<DbHomeworkSubmit> homeworkSubmitList;
		/**
		 * This table is keyed by Long. An int key boxes to Integer and finds nothing, so pass a
		 * long (for example 5L, not 5). The constructor creates this table and homeworkSubmitList
		 * empty, and nothing here keeps the two in step.
		 */
		public Hashtable<Long, DbHomeworkSubmit> hashHomeworkSubmit;
		public ArrayList<DbHomeworkItemClassTotal> itemClassTotalList; // 作业题目班级统计列表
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

			// The fields questionItemList, questionCard and answerCardList start as null, while
			// every other collection here starts empty. Code that reads them must check for null
			// until they are assigned.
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
	public class DbQuestionPaperAnswerCard {
		/**
		 * This class has the same list pair as DbHomeworkAnswerCard but no correctState or
		 * hasQuestionAnswer. Code copying between the two must skip those fields.
		 */
		public long questionPaperID;
		public long userID;
		public long questionAnswerID;
		public int pageNO;
		public int uploadDataState;
		public int uploadFileState;
		/**
		 * Both lists start empty, not null.
		 */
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
		}
	}

	/* 试卷 */
	public class DbQuestionPaper {
		public long questionPaperID;
		public String questionPaperName;
		public long questionCardID;
		public long courseID;
		public String courseName;
		public long gradeID;
		public String gradeName;
		public long userID;
		public String setName;
		public String createTime;
		public int pages;
		public int supportState;
		public int getQuestionCardState;
		public int getAnswerCardState;
		/**
		 * questionCard starts as null while answerCardList starts empty, so only questionCard
		 * needs a null check.
		 */
		public DbQuestionCard questionCard; // 答题卡册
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
		}
	}

	/* 答题卡选项 */
	public class DbQuestionCardSelect {
		public long questionCardSelectID;
		public long questionCardItemID;
		public long questionCardID;
		public long questionSelectID;
		/**
		 * The center coordinates are ints and start at 0, so a select that was never positioned
		 * sits at the origin.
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
	public class DbQuestionCardItem {
		public long questionCardItemID;
		public long questionCardLineID;
		public long questionCardID;
		public long questionItemID;
		public int areaLeft;
		public int areaTop;
		public int areaWidth;
		public int areaHeight;
		public int itemSeq;
		/**
		 * questionCardSelectList starts empty. An item with no selects iterates as zero entries.
		 */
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
	public class DbQuestionCardLine {
		public long questionCardLineID;
		public long questionCardID;

		public int itemType;

		public int pageNO;
		/**
		 * begLineNO and endLineNO both start at 0. Nothing here checks that begLineNO is not after
		 * endLineNO.
		 */
		public int begLineNO;
		public int endLineNO;

		public int areaLeft;
		public int areaTop;
		public int areaWidth;
		public int areaHeight;

		/**
		 * questionCardItemList starts empty, not null.
		 */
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
		public int pageNO;
		/**
		 * answerLines is a separate count. It is not derived from questionCardLineList.size(), and
		 * the two can differ.
		 */
		public int answerLines;
		public ArrayList<DbQuestionCardLine> questionCardLineList;

		public DbQuestionCardPage() {
			this.pageNO = 0;
			this.answerLines = 0;
			this.questionCardLineList = new ArrayList<DbQuestionCardLine>();
		}
	}

	/* 答题卡 */
	public class DbQuestionCard {
		public long questionCardID;
		public int cardType;
		public long questionPaperID;
		public String questionPaperName;
		public int pages;
		public String saveFile;
		public long fileSize;
		public String checkSum;
		/**
		 * questionCardPageList starts empty. The pages field is not derived from its size.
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

	/* 答案选项 */
	public class DbQuestionAnswerSelect {
		public long questionCardSelectID;
		public long questionCardItemID;
		public long questionCardLineID;
		public long questionAnswerID;
		/**
		 * These real* coordinates are separate fields from the card layout's areaCenterX/Y. Both
		 * start at 0, and nothing here links them.
		 */
		public int realAreaCenterX;
		public int realAreaCenterY;
		public int isSelected;
		public int selectSeq;

		public DbQuestionAnswerSelect() {
			this.questionCardSelectID = 0;
			this.questionCardItemID = 0;
			this.questionCardLineID = 0;
			this.questionAnswerID = 0;
			this.realAreaCenterX = 0;
			this.realAreaCenterY = 0;
			this.isSelected = 0;
			this.selectSeq = 0;
		}
	}

	/* 作答项 */
	public class DbQuestionAnswerItem {
		public long questionCardItemID;
		public long questionCardLineID;
		public long questionAnswerID;
		/**
		 * The realArea* and bmpArea* rectangles are independent sets. Setting one does not update
		 * the other.
		 */
		public int realAreaLeft;
		public int realAreaTop;
		public int realAreaWidth;
		public int realAreaHeight;
		public int isCorrect;
		public float score;
		public int itemSeq; // 题目在答题卡中的顺序
		public int bmpAreaLeft;
		public int bmpAreaTop;
		public int bmpAreaWidth;
		public int bmpAreaHeight;
		public int isLoadBmp;
		public int isNewCorrect;
		public int isNewScore;
		/**
		 * bmp starts as null. While this item is reachable, it keeps the Bitmap's pixel memory
		 * reachable too.
		 */
		public Bitmap bmp;
		public int isSelected; // 是否选中
		public int isCaculateStudentAnswer; // 是否计算学生答案
		public String studentAnswer; // 学生答案

		/**
		 * homeworkSubmit is a back-reference to the submission and starts as null. An item created
		 * on its own has no owner until this is set.
		 */
		public DbHomeworkSubmit homeworkSubmit;
		/**
		 * questionAnserSelectList starts empty, not null.
		 */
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
			// studentAnswer starts as null rather than "", unlike the other String fields in this
			// file. Check it for null before calling methods on it.
			this.studentAnswer = null;
			this.homeworkSubmit = null;

			this.questionAnserSelectList = new ArrayList<DbQuestionAnswerSelect>();

		}
	}

	/* 作答行 */
	public class DbQuestionAnswerLine {
		public long questionCardLineID;
		public long questionCardID;
		public long questionAnswerID;
		public int itemType;
		public int pageNO;
		public int begLineNO;
		public int endLineNO;
		public int realAreaLeft;
		public int realAreaTop;
		public int realAreaWidth;
		public int realAreaHeight;
		/**
		 * questionAnserItemList starts empty, not null.
		 */
		public ArrayList<DbQuestionAnswerItem> questionAnserItemList;

		public DbQuestionAnswerLine() {
			this.questionCardLineID = 0;
			this.questionCardID = 0;
			this.questionAnswerID = 0;
			this.itemType = 0;
			this.pageNO = 0;
			this.begLineNO = 0;
			this.endLineNO = 0;
			this.realAreaLeft = 0;
			this.realAreaTop = 0;
			this.realAreaWidth = 0;
			this.realAreaHeight = 0;
			this.questionAnserItemList = new ArrayList<DbQuestionAnswerItem>();
		}
	}

	/* 作答图片 */
	public class DbQuestionAnswer {
		public long questionAnswerID;
		public long questionCardID;
		public int pageNO;
		public long answerUserID;
		public long userID;
		public String userName; // 作答人姓名
		public int answerType;
		public String answerTime;
		public String saveFile;
		/**
		 * saveFile and localFile are two separate strings that both start as "". Nothing here
		 * keeps them consistent.
		 */
		public String localFile;
		public long fileSize;
		public String checkSum;
		public int downloadFileState;
		public int uploadFileState;

		public int transactionState;
		public int setQuestionAnswerState;
		/**
		 * bmp starts as null. While this record is reachable, the Bitmap it holds stays reachable
		 * with it.
		 */
		public Bitmap bmp;
		public int isLoadBmp;

		public DbQuestionAnswer() {
			this.questionAnswerID = 0;
			this.questionCardID = 0;
			this.pageNO = 0;
			this.answerUserID = 0;
			this.userID = 0;
			this.userName = "";
			this.answerType = 0;
			this.answerTime = "";
			this.saveFile = "";
			this.localFile = "";
			this.fileSize = 0;
			this.checkSum = "";
			this.downloadFileState = 0;
			this.uploadFileState = 0;
			this.transactionState = 0;
			this.setQuestionAnswerState = 0;
			this.isLoadBmp = 0;
			this.bmp = null;
		}
	}

	/*
	 * 新闻
	 */
	public class DbHomenews {
		public long newsID;
		public String imgFile;
		public String title;
		public String content;
		public String url;
		public String createTime;
		public String saveImgFile;
		public int state;
		/**
		 * bmp starts as null. A news entry that is kept in a list also keeps its Bitmap reachable.
		 */
		public Bitmap bmp;
		public int existState;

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
		public long permMenuCode;
		public long parentPermMenuCode;
		public int menuSeq;
		public String menuName;
		public String url;
		public String imgFile;

		/**
		 * parent and childList both start as null. A menu with no children assigned keeps a null
		 * childList, so iterate it only after a null check.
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
			// childList is null, not an empty list, so the lack of children shows as null.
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
		/**
		 * fileSize is an int here, unlike the long fileSize fields elsewhere. Its largest value is
		 * 2,147,483,647 bytes, and larger values wrap negative on a narrowing cast.
		 */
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
}
