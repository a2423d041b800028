package com.ralvitec.packet;

import android.graphics.Bitmap;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds the record types for papers, cards, homework and answers, plus helpers that fill them and
 * link them into the shared lists in Transaction. Homework data is changed under
 * Transaction.homeworkLock, and paper data under Transaction.myquestionPaperLock.
 */
public class DbInterface {

	// 试卷
	public class DbQuestionPaper {
		public long questionPaperID = 0;
		public String questionPaperName = "";
		public long questionCardID = 0;
		public long courseID = 0;
		public String courseName = "";
		public long gradeID = 0;
		public String gradeName = "";
		public long userID = 0;
		public String setName = "";
		public String createTime = "";
		public int pages = 0;

		public int supportState = 0; // 0：初始状态，即还未调用准备试卷答案卡接口；1：直接答题；2：拍照批改；3：直接答题+拍照批改

		public int getQuestionCardState = 0; // 0：初始状态，即还未调用准备模板接口；1：正在调用准备模板结果；2：已调用准备模板结果；3：调用准备模板失败；
		public int getAnswerCardState = 0; // 0：初始状态，即还未调用准备试卷答案卡接口；1：正在调用准备试卷答案卡结果；2：已调用准备试卷答案卡结果；3：调用准备试卷答案卡失败；

		public DbQuestionCard questionCard = null;
		/**
		 * Empty until answer cards are attached elsewhere.
		 */
		public ArrayList<DbQuestionPaperAnswerCard> answerCardList = new ArrayList<DbQuestionPaperAnswerCard>();
	}

	// 模板
	public class DbQuestionCard {
		public long questionCardID = 0;
		public int cardType = 0; // 1：试卷原题；2：完整卡（带有选择题和答题卡区）；3：简单卡（只有答题卡区）
		public long questionPaperID = 0;
		public String questionPaperName = "";
		public int pages = 0;
		public String saveFile = "";
		public long fileSize = 0;
		public String checkSum = "";

		/**
		 * Filled by caculateQuestionCardInfo with pages 1 to pages, in that order.
		 */
		public ArrayList<DbQuestionCardPage> questionCardPageList = new ArrayList<DbQuestionCardPage>();
	}

	public class DbQuestionCardPage {
		public int pageNO = 0;
		/**
		 * Set by caculateQuestionCardInfo to the number of lines that matched this page.
		 */
		public int answerLines = 0;

		public ArrayList<DbQuestionCardLine> questionCardLineList = new ArrayList<DbQuestionCardLine>();
	}
	
	// 模板答题区
	// 模板信息行（大题或一组填空题）
	public class DbQuestionCardLine {
		public long questionCardLineID = 0;
		public long questionCardID = 0;
		public int itemType = 0; // 1：大题；2：一组填空题；
		public int pageNO = 0;
		public int begLineNO = 0;
		public int endLineNO = 0;
		public int areaLeft = 0;
		public int areaTop = 0;
		public int areaWidth = 0;
		public int areaHeight = 0;

		public ArrayList<DbQuestionCardItem> questionCardItemList = new ArrayList<DbQuestionCardItem>();
	}
	
	// 模板信息项(小题或填空)
	public class DbQuestionCardItem {
		public long questionCardItemID = 0;
		public long questionCardLineID = 0;
		public long questionCardID = 0;
		public long questionItemID = 0; // 1.对小题；？。对填空
		public int areaLeft = 0;
		public int areaTop = 0;
		public int areaWidth = 0;
		public int areaHeight = 0;
		public int itemSeq = 0;

		public ArrayList<DbQuestionCardSelect> questionCardSelectList = new ArrayList<DbQuestionCardSelect>();
	}
	
	// 模板选择项信息
	public class DbQuestionCardSelect {
		public long questionCardSelectID = 0;
		public long questionCardItemID = 0;
		public long questionCardID = 0;
		public long questionSelectID = 0; // 1.对选项
		public int areaCenterX = 0;
		public int areaCenterY = 0;
		public int selectSeq = 0;
	}

	/**
	 * Several papers can share one card ID; every matching paper gets this card and state 2.
	 * Papers with no matching card keep their state.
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
	 * Marks state 3 on every homework whose card ID is in the list.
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
	 * Marks state 3 on every paper whose card ID is in the list. Other papers are left unchanged.
	 */
	public static void setGetQuestionPaperQuestionCardingError(ArrayList<Long> questionCardIDList) {
		Transaction.myquestionPaperLock.writeLock().lock();
		for (int i = 0; i < Transaction.myquestionPaperList.size(); i++) {
			DbQuestionPaper questionPaper = Transaction.myquestionPaperList.get(i);
			for (int j = 0; j < questionCardIDList.size(); j++) {
				// The Long from the list is unboxed because questionPaper.questionCardID is long,
				// so IDs compare by value.
				if (questionCardIDList.get(j) == questionPaper.questionCardID) {
					questionPaper.getQuestionCardState = 3;
				}
			}
		}
		Transaction.myquestionPaperLock.writeLock().unlock();
	}

	public static void addDbQuestionCardLine(ArrayList<DbQuestionCardLine> questionCardLineList,
			long questionCardLineID, long questionCardID, int itemType, int pageNO, int begLineNO, int endLineNO,
			int areaLeft, int areaTop, int areaWidth, int areaHeight) {
		// The record classes are inner classes, so each needs an enclosing DbInterface. A
		// throwaway instance serves that purpose.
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
	 * Builds the card, page, line, item, select tree from flat lists. The steps must run in this
	 * order because each one finds parents in the table filled by the step before. A line, item or
	 * select whose parent is not found is skipped, and so are all its children. Pages are only
	 * appended, so calling this twice for the same card doubles its page list.
	 */
	public static void caculateQuestionCardInfo(ArrayList<DbQuestionCard> questionCardList,
			ArrayList<DbQuestionCardLine> questionCardLineList, ArrayList<DbQuestionCardItem> questionCardItemList,
			ArrayList<DbQuestionCardSelect> questionCardSelectList) {
		Hashtable<String, DbQuestionCardPage> hashPage = new Hashtable<String, DbQuestionCardPage>();
		Hashtable<Long, DbQuestionCardLine> hashLine = new Hashtable<Long, DbQuestionCardLine>();
		Hashtable<Long, DbQuestionCardItem> hashItem = new Hashtable<Long, DbQuestionCardItem>();

		for (int i = 0; i < questionCardList.size(); i++) {
			DbQuestionCard card = questionCardList.get(i);
			for (int j = 1; j <= card.pages; j++) {
				DbQuestionCardPage page = (new DbInterface()).new DbQuestionCardPage();
				page.pageNO = j;
				page.answerLines = 0;

				card.questionCardPageList.add(page);
				// The key joins card ID and page number: card 12, page 3 gives "12_3". Lines on
				// page 0 or above card.pages find no page.
				hashPage.put(card.questionCardID + "_" + page.pageNO, page);
			}
		}

		for (int i = 0; i < questionCardLineList.size(); i++) {
			DbQuestionCardLine line = questionCardLineList.get(i);
			DbQuestionCardPage page = hashPage.get(line.questionCardID + "_" + line.pageNO);
			if (page != null) {
				// Counts every line that found its page, before it is placed in the list.
				page.answerLines++;
				if (page.questionCardLineList.size() == 0) {
					page.questionCardLineList.add(line);
				} else {
					// Keeps lines in ascending begLineNO order. A line larger than the last one is
					// appended; otherwise it goes before the first line with a larger begLineNO.
					if (page.questionCardLineList.get(page.questionCardLineList.size() - 1).begLineNO >= line.begLineNO) {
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
					// Same ordering rule as for lines, here by itemSeq.
					if (line.questionCardItemList.get(line.questionCardItemList.size()-1).itemSeq >= item.itemSeq) {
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
					// Same ordering rule as for lines, here by selectSeq.
					if (item.questionCardSelectList.get(item.questionCardSelectList.size()-1).selectSeq >= select.selectSeq) {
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
	 * The read lock is released before returning, so the caller reads the homework's fields
	 * without it. Returns null when no homework has the ID.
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
	 * Takes no lock. addHomework and addHomeworkSubmit call it while holding the write lock.
	 */
	public static DbHomework getHomeworkWithoutLock(long homeworkID) {
		for (int i = 0; i < Transaction.homeworkList.size(); i++) {
			if (Transaction.homeworkList.get(i).homeworkID == homeworkID) {
				return Transaction.homeworkList.get(i);
			}
		}
		return null;
	}

	public static DbHomework addHomework(long homeworkID, String homeworkName, long questionCardID,
			long questionPaperID, String questionPaperName, long courseID, String courseName, long classID,
			String className, long teacherID, String teacherName, String assignmentTime, float fullScore, int pages,
			String remark) {
		// Creates the homework or updates it in place under the write lock. An existing homework
		// keeps its list position; that position is not recomputed when assignmentTime changes.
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
				// assignmentTime is compared as text, so newest-first holds only while all times
				// share one fixed-width, zero-padded format. A new entry goes before the first
				// entry not newer than it, so it comes ahead of equal times; one older than the
				// last entry is appended.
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
	 * The lock covers only the table lookup.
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

	public static DbHomeworkSubmit addHomeworkSubmit(long homeworkID, long userID, String userName, String studentID,
			float score, int state, String submitTime) {
		// Each return path releases the write lock itself, so a new early return needs its own
		// unlock.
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

			// The table and the list hold the same object, keyed and ordered by userID. The lookup
			// above keeps one entry per userID, so an equal userID never reaches the insertion
			// loop.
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
	 * Returns the first card with the page number, or null. The lock covers only the search.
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
	 * Takes no lock. Returns the first card for pageNO, or null if none.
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
	 * Takes no lock itself and changes answerCardList and the card in place. Cards are matched by
	 * questionAnswerID, and a matched card keeps its first homeworkID, userID and pageNO. Every
	 * call adds a new DbQuestionAnswer, so repeating the same call leaves two entries.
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
			// The card stores answerUserID, while the answer and the local file name use userID.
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
			// Example: homeworkID 5, userID 7, type 2, page 1 gives savePath +
			// "homework/answer_5_7_2_1.jpg". Only type 2 with a positive size gets a local file.
			// Other answers keep localFile "" and downloadFileState 0.
			questionAnswer.localFile = JlhsApp.savePath + "homework/answer_" + homeworkID + "_" + userID + "_"
					+ answerType + "_" + pageNO + ".jpg";
			// A size mismatch queues the download without reading the file; the checksum is read
			// only when sizes match. downloadFileState becomes 1 when queued, 2 when the file is
			// present and matches, and 3 when queuing fails.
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
			// Ascending answerType. A type not below the last entry is appended; otherwise it goes
			// before the first entry of the same or larger type.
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

		// Type 3 moves a card from 0 to 1 only; any other state is left as is.
		if (answerType == 3 && answerCard.correctState == 0) {
			answerCard.correctState = 1;
		}

		return answerCard;
	}

	public class DbHomeworkSubmit {
		public long homeworkID = 0;
		public long userID = 0;
		public String userName = "";
		public String studentID = "";
		public float score = 0;
		public int state = 0;
		public String submitTime = "";

		public int getAnswerCardState = 0; // 0：初始状态，即还未调用下载作业答案卡接口；1：正在调用下载作业答案卡结果；2：已调用下载作业答案卡结果；3：调用下载作业答案卡失败；
		public int setSubmitScoreState = 0; // 0：初始状态，即还未调用设置作业分数和评语接口；1：正在调用设置作业分数和评语结果；2：已调用设置作业分数和评语结果；3：调用设置作业分数和评语失败；
		public int isHasCorrected = 0; //已调用下载作业答案卡结果时检测答案卡是否含有内容或已经被个人批改
		public int alreadySubmitItems = 0; // 已调用下载作业答案卡结果后检测的处理结果，即已经提交结果的小题项数
		public int alreadyCorrectItems = 0; // 已调用下载作业答案卡结果后检测的处理结果，即已经批改结果的小题项数

		public ArrayList<DbHomeworkAnswerCard> answerCardList = new ArrayList<DbHomeworkAnswerCard>();
	}

	public class DbHomeworkAnswerCard {
		public long homeworkID = 0;
		public long userID = 0;
		public long questionAnswerID = 0;
		public int pageNO = 0;
		public int correctState = 0; // 0: 初始状态, 1:已评分, 2:个人已改, 3:批改中，即集体批改中的一种状态(因为没有进行批改处理操作)。
		public int hasQuestionAnswer = 0; // 0: 初始状态, 1:表示有内容, 222:结束。
		public int uploadDataState = 0; // 0: 初始状态, 2:设置批改成绩成功, 3:设置批改失败。
		public int uploadFileState = 0;

		public ArrayList<DbQuestionAnswer> questionAnswerList = new ArrayList<DbQuestionAnswer>();
		public ArrayList<DbQuestionAnswerLine> questionAnserLineList = new ArrayList<DbQuestionAnswerLine>();
	}

	public class DbQuestionAnswer {
		public long questionAnswerID = 0;
		public long questionCardID = 0;
		public int pageNO = 0;
		public long answerUserID = 0;
		public long userID = 0;
		public String userName = "";
		public int answerType = 0;
		public String answerTime = "";
		public String saveFile = "";
		public String localFile = "";
		public long fileSize = 0;
		public String checkSum = "";

		public int downloadFileState = 0; // 0: 初始状态, 1:正在下载文件, 2:下载完成, 3:下载失败。
		public int uploadFileState = 0; // 0: 初始状态, 1:正在上传文件, 2:上传完成, 3:上传失败。
		public int transactionState = 0; // 0: 初始状态, 1:正在处理, 2:已处理, 3:结束。
		public int setQuestionAnswerState = 0; // 0: 初始状态, 1:正在处理, 2:已保存分数, 221:终止, 222:结束。
		public int isLoadBmp = 0; //0：初始状态,111-成功,222-失败
		public Bitmap bmp = null;
	}

}
