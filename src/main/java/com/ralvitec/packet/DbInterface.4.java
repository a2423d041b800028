package com.ralvitec.packet;

import android.graphics.Bitmap;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import java.util.ArrayList;
import java.util.Hashtable;

public class DbInterface {


	public class DbQuestionAnswerSelect {
		public long questionCardSelectID=0;
		public long questionCardItemID=0;
		public long questionCardLineID=0;
		public long questionAnswerID=0;
		public int realAreaCenterX=0;
		public int realAreaCenterY=0;
		public int isSelected=0;
		public int selectSeq=0;
	}
		
	/**
	 * One answer line on a page. After linking, questionAnserItemList is ordered by itemSeq.
	 */
	public class DbQuestionAnswerLine {
		public long questionCardLineID=0;
		public long questionCardID=0;
		public long questionAnswerID=0;
		public int itemType=0;
		public int pageNO=0;
		public int begLineNO=0;
		public int endLineNO=0;
		public int realAreaLeft=0;
		public int realAreaTop=0;
		public int realAreaWidth=0;
		public int realAreaHeight=0;
		
	    public ArrayList<DbQuestionAnswerItem> questionAnserItemList=new ArrayList<DbQuestionAnswerItem>();
	}

	
	public class DbQuestionAnswer {
		public long questionAnswerID=0;
		public long questionCardID=0;
		public int pageNO=0;
		public long answerUserID=0;
		
		public long userID = 0;
		public String userName="";
		public int answerType=0;
		public String answerTime="";
		public String saveFile="";
		public String localFile="";
		public long fileSize=0;
		public String checkSum="";
		public int downloadFileState=0;  // 0: 不需要下载, 1:需要下载, 2:完成下载, 3:下载失败
		public int uploadFileState=0;
		public int transactionState=0;
		public int setQuestionAnswerState=0;
		
		public int isLoadBmp=0;
		public Bitmap bmp=null;
	}
	
	
	/**
	 * One page of a user's homework answer. After linking, questionAnserLineList is ordered by
	 * begLineNO.
	 */
	public class DbHomeworkAnswerCard {
		public long homeworkID=0;
		public long userID=0;
		public long questionAnswerID=0;
		public int pageNO=0;
		public int correctState=0;
		public int hasQuestionAnswer=0;
		public int uploadDataState=0;
		public int uploadFileState=0;
		
		public ArrayList<DbQuestionAnswer> questionAnswerList=new ArrayList<DbQuestionAnswer>();
	    public ArrayList<DbQuestionAnswerLine> questionAnserLineList=new ArrayList<DbQuestionAnswerLine>();	
	}


	/**
	 * After relationHomeworkSubmitAnswerCard, answerCardList is ordered by pageNO.
	 */
	public class DbHomeworkSubmit {
		public long homeworkID=0;
		public long userID=0;
		public String userName="";
		public String studentID="";
		public float score=0;
		public int state=0;
		public String submitTime="";
		public int getAnswerCardState=0; // 2:已经获取
		public int setSubmitScoreState=0;
		public int isHasCorrected=0;
		
		public int alreadySubmitItems=0;
		public int alreadyCorrectItems=0;
		
		public ArrayList<DbHomeworkAnswerCard> answerCardList=new ArrayList<DbHomeworkAnswerCard>();
	}
	
	
	/**
	 * Found by questionAnswerID. questionAnswerList is ordered by answerType and
	 * questionAnserLineList by begLineNO.
	 */
	public class DbQuestionPaperAnswerCard {
		public long questionPaperID=0;
		public long userID=0;
		public long questionAnswerID=0;
		public int pageNO=0;
		public int uploadDataState=0;
		public int uploadFileState=0;
		
		public ArrayList<DbQuestionAnswer> questionAnswerList=new ArrayList<DbQuestionAnswer>();
	    public ArrayList<DbQuestionAnswerLine> questionAnserLineList=new ArrayList<DbQuestionAnswerLine>();	


	}

	/**
	 * After relationQuestionPaperAnswerCard, answerCardList is ordered by pageNO.
	 */
	public class DbQuestionPaper {
		public long questionPaperID=0;
		public String questionPaperName="";
		public long questionCardID=0;
		public long courseID=0;
		public String courseName="";
		public long gradeID=0;
		public String gradeName="";
		public long userID=0;
		public String setName="";
		public String createTime="";
		public int pages=0;
		public int supportState=0;
		
		public int getQuestionCardState=0;
		public int getAnswerCardState=0;

		public DbQuestionCard questionCard=null;
		public ArrayList<DbQuestionPaperAnswerCard> answerCardList=new ArrayList<DbQuestionPaperAnswerCard>();
	}

	
	/**
	 * Returns the card for questionAnswerID, creating it and adding it to answerCardList if
	 * absent. It then adds one DbQuestionAnswer, whose download state depends on the local file.
	 */
	public static DbQuestionPaperAnswerCard addDbQuestionPaperAnswerCard(ArrayList<DbQuestionPaperAnswerCard> answerCardList,
			long questionPaperID, long answerUserID, long questionAnswerID, long questionCardID, int pageNO,
			long userID, String userName, int answerType, String answerTime,
			String saveFile, long fileSize, String checkSum) {
		int i;
			DbQuestionPaperAnswerCard answerCard = null;
			
			// The card is matched on questionAnswerID alone. A card created by an earlier call
			// keeps its questionPaperID, userID and pageNO, even if this call passes different
			// ones.
			for (i=0; i<answerCardList.size(); i++) {
				DbQuestionPaperAnswerCard temp = answerCardList.get(i);
				if (temp.questionAnswerID == questionAnswerID) {
					answerCard = temp;
					break;
				}
			}
			
			if (answerCard == null) {
				// The Db* types are inner, non-static classes, so a static method needs an
				// enclosing DbInterface instance to create one. A throwaway instance serves only
				// that purpose.
				answerCard = (new DbInterface()).new DbQuestionPaperAnswerCard();
				answerCard.questionPaperID = questionPaperID;
				answerCard.userID = answerUserID;
				answerCard.questionAnswerID = questionAnswerID;
				answerCard.pageNO = pageNO;
				answerCardList.add(answerCard);
			}
			
			// A new answer is added on every call, so calling twice with the same data leaves two
			// entries in the card.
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
			
			// With fileSize zero or below, no local path is set and downloadFileState stays 0.
			if (fileSize > 0) {
				// The file name uses the userID argument, not answerUserID, together with the
				// paper, answerType and page. Two answers that share all four reuse the same local
				// file.
				questionAnswer.localFile = JlhsApp.savePath +"homework/paperanswer_" + questionPaperID + "_" + userID + "_" + answerType + "_" + pageNO + ".jpg";
				
				// A local file whose size differs from fileSize is queued for download again. A
				// null result from addFileTrans marks the download as failed.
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
					// A matching size is not enough. The file counts as downloaded only when its
					// checksum equals checkSum; a null checksum queues the download again.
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
				// Sorted insert by answerType: append when the last entry's type is not greater,
				// otherwise insert before the first entry whose type is equal or greater. For
				// example, types [1, 3] plus 2 gives [1, 2, 3]. A tie reached through the loop
				// lands before the existing equal entry.
				if (answerCard.questionAnswerList.get(answerCard.questionAnswerList.size()-1).answerType <= answerType) {
					answerCard.questionAnswerList.add(questionAnswer);
				}
				else {
					// The loop always finds a place, because the last entry already has a greater
					// answerType than the new one.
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
	 * Always appends, with no check for an existing line with the same questionCardLineID.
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
	 * Links the flat lists into the tree card, line, item, select by ID. All indexes are built
	 * first, so the input lists can come in any order. Children whose parent ID has no match are
	 * dropped. No child list is cleared, so running this twice on the same objects doubles every
	 * child list.
	 */
	public static void caculateQuestionAnswerInfo(ArrayList<DbHomeworkAnswerCard> answerCardList, 
			ArrayList<DbQuestionAnswerLine> answerLineList, 
			ArrayList<DbQuestionAnswerItem> answerItemList,
			ArrayList<DbQuestionAnswerSelect> answerSelectList) {
		 int i, j;
		 
		 //建立的Hashtable
		 Hashtable<Long, DbHomeworkAnswerCard> hashAnswerCard = new Hashtable<Long, DbHomeworkAnswerCard>();
		 Hashtable<Long, DbQuestionAnswerLine> hashAnswerLine = new Hashtable<Long, DbQuestionAnswerLine>();
		 Hashtable<Long, DbQuestionAnswerItem> hashAnswerItem = new Hashtable<Long, DbQuestionAnswerItem>();
		 
		 // With duplicate questionAnswerID values, put keeps the last card, and only that card
		 // receives lines. The same holds for the line and item indexes below.
		 for (i=0; i<answerCardList.size(); i++) {
			 DbHomeworkAnswerCard temp = answerCardList.get(i);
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
			 
			 DbHomeworkAnswerCard answerCard = hashAnswerCard.get(answerLine.questionAnswerID);
			 if (answerCard != null) {
				 if (answerCard.questionAnserLineList.size() == 0)
					 answerCard.questionAnserLineList.add(answerLine);
				 else {
					 // Lines are kept ordered by begLineNO, using the same append-or-insert rule
					 // as the answers in addDbQuestionPaperAnswerCard.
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
		 
		// Items go to their line by questionCardLineID and are ordered by itemSeq.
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
		
		// Selects go to their item by questionCardItemID and are ordered by selectSeq.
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
	 * Attaches each card to the submit for its homework and user, ordered by pageNO. Cards with no
	 * matching homework or submit are skipped.
	 */
	public static void relationHomeworkSubmitAnswerCard(ArrayList<DbHomeworkAnswerCard> answerCardList) {		
		 int i, j;
		 DbHomework homework;
		 DbHomeworkSubmit homeworkSubmit;
		 
		 // The WithoutLock lookups below run inside this write lock, and the lock also covers the
		 // changes to each answerCardList.
		 Transaction.homeworkLock.writeLock().lock();
		 
		 for (i=0; i<answerCardList.size(); i++) {
			 DbHomeworkAnswerCard answerCard = answerCardList.get(i);
			 
			 homework = getHomeworkWithoutLock(answerCard.homeworkID);
			 if (homework != null) {
				 homeworkSubmit = getHomeworkSubmitWithoutLock(homework, answerCard.userID);
				 
				 if (homeworkSubmit != null) {
					 // This is set for every matched card, so a submit with several pages gets the
					 // same value once per page.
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
	 * Does the same linking as caculateQuestionAnswerInfo, but for question paper answer cards.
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
	 * Attaches each card to its paper by questionPaperID, ordered by pageNO. Cards whose paper is
	 * not found are skipped, and the card's userID is not checked here.
	 */
	public static void relationQuestionPaperAnswerCard(ArrayList<DbQuestionPaperAnswerCard> answerCardList) {		
		 int i, j;
		 DbQuestionPaper questionPaper;
		 
		 Transaction.myquestionPaperLock.writeLock().lock();
		 
		 for (i=0; i<answerCardList.size(); i++) {
			 DbQuestionPaperAnswerCard answerCard = answerCardList.get(i);
			 
			 questionPaper = getMyQuestionPaperWithoutLock(answerCard.questionPaperID);
			 if (questionPaper != null) {
				 // Set to 2 as soon as any card matches this paper.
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
	
			
}
