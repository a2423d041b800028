package com.ralvitec.packet;

import android.graphics.Bitmap;
import com.ralvitec.common.MyHandler;
import java.util.ArrayList;

public class DbInterface {
	
	/**
	 * All fields start at 0. questionAnswerID is overwritten by setCommitHomeworkSubmitDataState
	 * once the page is accepted.
	 */
	public class DbQuestionAnswerSelect {
		public long questionCardSelectID;
		public long questionCardItemID;
		public long questionCardLineID;
		public long questionAnswerID;
		public int  realAreaCenterX;
		public int  realAreaCenterY;
		public int  isSelected;
		public int  selectSeq;
		
		public DbQuestionAnswerSelect() {
			this.questionCardSelectID = 0;
			this.questionCardItemID   = 0;
			this.questionCardLineID   = 0;
			this.questionAnswerID     = 0;
			this.realAreaCenterX      = 0;
			this.realAreaCenterY      = 0;
			this.isSelected           = 0;
			this.selectSeq            = 0;			
		}; //DbQuestionAnswerSelect()		
	};
	
	public class DbQuestionAnswerLine {
		public long questionCardLineID;
		public long questionCardID;
		public long questionAnswerID;
		public int  itemType;
		public int  pageNO;
		public int  begLineNO;
		public int  endLineNO;
		public int  realAreaLeft;
		public int  realAreaTop;
		public int  realAreaWidth;
		public int  realAreaHeight;
		
		/**
		 * Starts empty, never null, so callers can iterate it without checks.
		 */
		public ArrayList<DbQuestionAnswerItem> questionAnserItemList;
		
		public DbQuestionAnswerLine() {
			this.questionCardLineID = 0;
			this.questionCardID     = 0;
			this.questionAnswerID   = 0;
			this.itemType           = 0;
			this.pageNO             = 0;
			this.begLineNO          = 0;
			this.endLineNO          = 0;
			this.realAreaLeft       = 0;
			this.realAreaTop        = 0;
			this.realAreaWidth      = 0;
			this.realAreaHeight     = 0;		
			
			this.questionAnserItemList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
		}; //DbQuestionAnswerLine()		
	};
	
	/**
	 * answerType selects which file ID setCommitHomeworkSubmitDataState assigns to saveFile. Only
	 * types 1 and 2 are uploaded.
	 */
	public class DbQuestionAnswer {
		public long   questionAnswerID;
		public long   questionCardID;
		public int    pageNO;
		public long   answerUserID;
		public long   userID;
		public String userName;
		public int    answerType;    //题答图标区域类型(0:统计区域SELECT,1:手写答案区域HANDWRITE,2:手写批改区域CORRECT)
		public String answerTime;    //答图/改图的最后编辑时间
		public String saveFile;      //答图/改图保存的文件名称
		public String localFile;     //答图/改图本地的文件名称
		public long   fileSize;      //答图/改图的文件大小
		public String checkSum;      //答图/改图的文件校验码
		
		public int    downloadFileState;      //(0:未下载,1:下载中,2:已完成)
		public int    uploadFileState;        //(0:未上传,1:上传中,2:已完成,3:上传失败)
		
		public int    transactionState;       //(0:未知状态,1:有更改,2:已保存到服务器,3:已设置)
		public int    setQuestionAnswerState; //(0:未设置,1:设置中,2:已设置)
		
		public int    isLoadBmp;
		public Bitmap bmp;
		
		public DbQuestionAnswer() {
			this.questionAnswerID        = 0;
			this.questionCardID          = 0;
			this.pageNO                  = 0;
			this.answerUserID            = 0;
			this.userID                  = 0;
			this.userName                = "";
			this.answerType              = 0;
			this.answerTime              = "";
			this.saveFile                = "";
			this.localFile               = "";
			this.fileSize                = 0;
			this.checkSum                = "";
			this.downloadFileState       = 0;
			this.uploadFileState         = 0;
			this.transactionState        = 0;
			this.setQuestionAnswerState  = 0;
			this.isLoadBmp               = 0;
			this.bmp                     = null;
		}; //DbQuestionAnswer()
		
	};
	
	/**
	 * Both lists start empty, never null. A submit's answer cards are matched by pageNO.
	 */
	public class DbHomeworkAnswerCard {
		public long homeworkID;
		public long userID;
		public long questionAnswerID;
		public int  pageNO;
		public int  correctState;      //批改状态(0:未批改,1:批改中,2:已完成)
		public int  hasQuestionAnswer; //是否有该题的答案
		public int  uploadDataState;   //上传状态(0:未上传,1:上传中,2:已完成)
		public int  uploadFileState;   //文件传输状态(0:未传输,1:传输中,2:已完成,3:传输失败)
		
		public ArrayList<DbQuestionAnswer> questionAnswerList;
		public ArrayList<DbQuestionAnswerLine> questionAnserLineList;
		
		public DbHomeworkAnswerCard() {
			this.homeworkID         = 0;
			this.userID             = 0;
			this.questionAnswerID   = 0;
			this.pageNO             = 0;
			this.correctState       = 0;
			this.hasQuestionAnswer  = 0;
			this.uploadDataState    = 0;
			this.uploadFileState    = 0;
			
			this.questionAnswerList = new ArrayList<DbInterface.DbQuestionAnswer>();
			this.questionAnserLineList = new ArrayList<DbInterface.DbQuestionAnswerLine>();
		}; //DbHomeworkAnswerCard()
	};
	
	public class DbHomeworkSubmit {
		public long    homeworkID;
		public long    userID;
		public String  userName;
		public String  studentID; 
		public float   score;
		public int     state;		    //0(未提交),1(已提交),2(已批改)
		public String  submitTime;
		
		public int     getAnswerCardState;   //获取题答图状态(0:未获取,1:获取中,2:已完成)
		public int     setSubmitScoreState;  //提交批改状态(0:不允许,1:允许,2:提交中,3:已提交)
		public int     isHasCorrected;       //批改状态(0:未批改,1:批改中,2:已批改)
		public int     alreadySubmitItems;   //已提交批改的小题数
		public int     alreadyCorrectItems;  //已完成批改的小题数
		
		public ArrayList<DbHomeworkAnswerCard> answerCardList;
		
		public DbHomeworkSubmit() {
			this.homeworkID        = 0;
			this.userID            = 0;
			this.userName          = "";	    
			this.studentID         = ""; 
			this.score             = 0.00f;
			this.state             = 0;
			this.submitTime        = "";
			this.getAnswerCardState  = 0;
			this.setSubmitScoreState = 0;
			this.isHasCorrected    = 0;
			this.alreadySubmitItems  = 0;
			this.alreadyCorrectItems = 0;
			
			this.answerCardList = new ArrayList<DbInterface.DbHomeworkAnswerCard>();
		}; //DbHomeworkSubmit()
	};
	
	public class DbQuestionPaperAnswerCard {
		public long questionPaperID;
		public long userID;
		public long questionAnswerID;
		public int  pageNO;
		public int  uploadDataState;   //上传状态(0:未上传,1:上传中,2:已完成)
		public int  uploadFileState;   //文件传输状态(0:未传输,1:传输中,2:已完成,3:传输失败)
		
		public ArrayList<DbQuestionAnswer> questionAnswerList;
		public ArrayList<DbQuestionAnswerLine> questionAnserLineList;
		
		public DbQuestionPaperAnswerCard() {
			this.questionPaperID    = 0;
			this.userID             = 0;
			this.questionAnswerID   = 0;
			this.pageNO             = 0;
			this.uploadDataState    = 0;
			this.uploadFileState    = 0;
			
			this.questionAnswerList = new ArrayList<DbInterface.DbQuestionAnswer>();
			this.questionAnserLineList = new ArrayList<DbInterface.DbQuestionAnswerLine>();
		}; //DbQuestionPaperAnswerCard()
	};
	
	public class DbQuestionPaper {
		public long questionPaperID;
		public String questionPaperName;
		public long   questionCardID;
		public long   courseID;
		public String courseName; 
		public long   gradeID;
		public String gradeName;
		public long   userID;
		public String setName;
		public String createTime; 
		public int    pages;
		public int    supportState; //(0:不支持,1:支持)
		
		public int    getQuestionCardState; //获取题目状态(0:未获取,1:获取中,2:已完成)
		public int    getAnswerCardState; //获取题答图状态(0:未获取,1:获取中,2:已完成)
		
		/**
		 * Starts null. checkQuestionPaperAnswerCardCanUploadAnswer refuses uploads until it is set
		 * and getQuestionCardState is 2.
		 */
		public DbQuestionCard questionCard;
		public ArrayList<DbQuestionPaperAnswerCard> answerCardList;
		
		public DbQuestionPaper() {
			this.questionPaperID    = 0;
			this.questionPaperName  = "";
			this.questionCardID     = 0;
			this.courseID           = 0;
			this.courseName         = "";
			this.gradeID            = 0;
			this.gradeName          = "";
			this.userID             = 0;
			this.setName            = "";
			this.createTime         = "";
			this.pages              = 0;
			this.supportState       = 0;
						
			this.getQuestionCardState = 0;
			this.getAnswerCardState = 0;
			
			this.questionCard       = null;			
			this.answerCardList     = new ArrayList<DbInterface.DbQuestionPaperAnswerCard>();
		}; //DbQuestionPaper()
	};
	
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
		int i, j, k;
		DbHomeworkAnswerCard dbHomeworkAnswerCard;
		DbQuestionAnswer dbQuestionAnswer;
		DbQuestionAnswerLine dbQuestionAnswerLine;
		DbQuestionAnswerItem dbQuestionAnswerItem;
		DbQuestionAnswerSelect dbQuestionAnswerSelect;
		
		// Every return path below must release this write lock. The failure branch releases it
		// before posting the UI message, so the message is sent without holding the lock.
		Transaction.homeworkLock.writeLock().lock();
		
		dbHomeworkAnswerCard = null;
		
		// Only the first answer card whose pageNO matches is updated. If no card matches, the call
		// does nothing.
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
		
		// 2 means the server accepted the page data. Any other value is a rejection and only
		// records that state.
		if (uploadDataState == 2) {
			dbHomeworkAnswerCard.questionAnswerID = questionAnswerID;
			dbHomeworkAnswerCard.uploadDataState = uploadDataState;
			// The card is marked as transferring before any file is queued.
			// checkCommitHomeworkSubmitUploadState later moves it to 2 once nothing is pending or
			// failed.
			dbHomeworkAnswerCard.uploadFileState = 1;
			
			for (i = 0; i < dbHomeworkAnswerCard.questionAnswerList.size(); i++) {
				dbQuestionAnswer = dbHomeworkAnswerCard.questionAnswerList.get(i);
				// The server-assigned questionAnswerID is pushed into every answer, line, item and
				// select of this card, so later transactions see one ID throughout.
				dbQuestionAnswer.questionAnswerID = questionAnswerID;
				
				// Type 1 (handwritten answer) is saved under answerFileID and type 2 (correction)
				// under correctFileID. Type 0 (select area) has no file and is left untouched.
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
						
						// A queued file stays at 1 until setCommitHomeworkSubmitFileTransState
						// reports the transfer result.
						dbQuestionAnswer.uploadFileState = 1;
					}
					else {
						System.out.println("ERROR at setCommitHomeworkSubmit: addFileTrans failure");
						// 3 marks a failed upload. checkCommitHomeworkSubmitUploadState then
						// returns -1 for this card, which triggers a recommit.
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
			dbHomeworkAnswerCard.uploadDataState = uploadDataState;
			
			Transaction.homeworkLock.writeLock().unlock();			
			
			// Result code 510 means the page was already corrected, so it gets its own message.
			// Every other code gets the generic retry message.
			if (nResultCode == 510) {
				MyHandler.sendMessageTrans(401, "对不起,本页已经批改,请不要重复交作业!");
			}
			else {
				MyHandler.sendMessageTrans(401, "对不起,交作业失败,请稍后重新交作业!");				
			}
			
		} //else
		
	}; //setCommitHomeworkSubmitDataState
	
	//检查作业提交图片的传输状态
	public static int checkCommitHomeworkSubmitUploadState(
			DbHomeworkAnswerCard dbHomeworkAnswerCard) {
		int uploadFileNum = 0;
		int errorFileNum = 0;
		DbQuestionAnswer dbQuestionAnswer;
		
		// This takes the write lock, not the read lock, because the all-done path writes
		// uploadFileState.
		Transaction.homeworkLock.writeLock().lock();
		
		// If the card data is still uploading (1), the card counts as pending and its answer files
		// are not examined.
		if (dbHomeworkAnswerCard.uploadDataState == 1) {
			uploadFileNum++;
		}
		else if (dbHomeworkAnswerCard.uploadDataState == 3) {
			errorFileNum++;
			Transaction.homeworkLock.writeLock().unlock();			
			return -1;
		}
		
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
		
		
		// Returns 1 while anything is still uploading.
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
		int nResultCode;
		
		// Only the per-answer state is written under the lock. The lock is released before the
		// check, which takes the same lock itself, and before any transaction is built.
		Transaction.homeworkLock.writeLock().lock();
		
		if (dbQuestionAnswer.uploadFileState != uploadFileState) {
			dbQuestionAnswer.uploadFileState = uploadFileState;
		}
	
		Transaction.homeworkLock.writeLock().unlock();
		
		// Each finished upload re-checks the whole card. Only the upload that leaves nothing
		// pending gets 0 and sends the set-state transaction. A result of 1 does nothing and waits
		// for the remaining uploads.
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
			// Any state other than 2 recommits the whole page, not just this file.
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
		// itemClassTotalList is kept in ascending itemSeq order, and this method preserves that
		// order. An existing entry is matched by questionItemID alone, so classID and homeworkID
		// are overwritten rather than compared.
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
			
			// The early stop relies on the sort order. An entry with the same questionItemID is
			// only found if its itemSeq is not above the new one's.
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
			// If the new itemSeq is below the last one, it is inserted before the first entry with
			// an equal or greater seq. Otherwise it is appended. Example: seqs [1,3,5] with new 4
			// become [1,3,4,5]. New 5 gives [1,3,5,5].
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
		int i;
		
		Transaction.myquestionPaperLock.readLock().lock();
		
		// Returns the shared list element itself. Callers that change it afterwards do so outside
		// this lock.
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
		int i;
		DbQuestionPaper dbQuestionPaper;
		
		Transaction.myquestionPaperLock.writeLock().lock();
		
		// The lookup and the insert happen under one write lock, so the same questionPaperID
		// cannot be added twice by concurrent calls.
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
			
			// The list is kept newest first by plain String.compareTo on createTime, so the order
			// is only chronological if the strings sort that way.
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
			// An existing paper is updated in place and keeps its list position, even when
			// createTime changes. Its questionCard and answerCardList are kept.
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
		int i, j;
		DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard;
		DbQuestionAnswer dbQuestionAnswer;
		
		Transaction.myquestionPaperLock.readLock().lock();
		
		// Uploading is allowed (1) only when the question card is fetched (state 2 and non-null),
		// the answer cards are fetched (state 2), and no answer image is in download state 1 or 3.
		// A paper with no answer cards passes the last test.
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
		
		DbQuestionPaperAnswerCard dbQuestionPaperAnswerCard;
		int i;
		
		// The caller must hold myquestionPaperLock. Returns the first card whose pageNO matches,
		// or null if none does.
		for (i = 0; i < dbQuestionPaper.answerCardList.size(); i++) {
			dbQuestionPaperAnswerCard = dbQuestionPaper.answerCardList.get(i);
			if (dbQuestionPaperAnswerCard.pageNO == pageNO) {
				return dbQuestionPaperAnswerCard;
			}				
		}
		
		return null;
	}; //getDbQuestionPaperAnswerCardWithoutLock

};
