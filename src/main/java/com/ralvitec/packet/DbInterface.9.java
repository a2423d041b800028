package com.ralvitec.packet;

import android.graphics.Bitmap;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import java.util.ArrayList;

public class DbInterface {

    /**
     * Nested non-static classes: creating one needs an enclosing DbInterface instance.
     */
    public class DbQuestionAnswerSelect
    { 
    	public long questionCardSelectID = 0;
	 	public long questionCardItemID = 0;
		public long questionCardLineID = 0;
		public long questionAnswerID = 0;
		public int realAreaCenterX = 0;
		public int realAreaCenterY = 0;
		public int isSelected = 0;
		public int selectSeq = 0;	
    }
    
    public class DbQuestionAnswerLine
    {
    	public long questionCardLineID = 0;
	 	public long questionCardID = 0; 
    	public long questionAnswerID = 0;
    	public int itemType = 0;
	 	public int pageNO = 0;
	 	public int begLineNO = 0;
	 	public int endLineNO = 0;
	 	public int realAreaLeft = 0;
	 	public int realAreaTop = 0;
	 	public int realAreaWidth = 0;
	 	public int realAreaHeight = 0;
	 	public ArrayList<DbQuestionAnswerItem> questionAnserItemList = new ArrayList<DbQuestionAnswerItem>();
    }
    
    public class DbQuestionAnswer
    {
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
    	public int downloadFileState = 0;
    	public int uploadFileState = 0;
    	public int transactionState = 0;
    	public int setQuestionAnswerState = 0;
    	public int isLoadBmp = 0;
    	public Bitmap bmp = null;
    }
    
    public class DbHomeworkAnswerCard
    {
    	public long homeworkID = 0;
    	public long userID = 0;
    	public long questionAnswerID = 0;
    	public int pageNO = 0;
    	public int correctState = 0;
    	public int hasQuestionAnswer = 0;
    	public int uploadDataState = 0;
    	public int uploadFileState = 0;
    	public ArrayList<DbQuestionAnswer> questionAnswerList = new ArrayList<DbQuestionAnswer>();
    	public ArrayList<DbQuestionAnswerLine> questionAnserLineList = new ArrayList<DbQuestionAnswerLine>();
    }
    
    public class DbHomeworkSubmit
    {
    	public long homeworkID = 0;
    	public long userID = 0;
    	public String userName = "";
    	public String studentID = "";
    	public float score = 0;
    	public int state = 0;
    	public String submitTime = "";
    	public int getAnswerCardState = 0;    	
    	public int setSubmitScoreState = 0;
    	public int isHasCorrected = 0;
    	public int alreadySubmitItems = 0;
    	public int alreadyCorrectItems = 0;
    	public ArrayList<DbHomeworkAnswerCard> answerCardList = new ArrayList<DbHomeworkAnswerCard>();
    }
        
    public class DbQuestionItem
    {
	 	public long questionItemID = 0;
        public long questionID = 0;
        public long rootQuestionID = 0;
	 	public int itemType = 0;
	 	public int itemSeq = 0;
	 	public float fullScore = 0;
	 	public String standardAnswer = "";
	 	public int hasStandAnswer;
	 	public int[] selectAnswer = new int[26];
        public int shouldSubmitstudents = 0;
        public int alreadySubmitStudents = 0;
        public int alreadyCorrectedStudents = 0;
        public int pageNO = 0;
    }
    
    /**
     * Assigns freshly fetched answer cards to their submits and queues the image downloads. Holds
     * the correction write lock for the whole call.
     */
    public static void relationCorrectHomeworkSubmitAnswerCard(ArrayList<DbHomeworkAnswerCard> answerCardList, 
    		                                                DbHomework homework)
    {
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
	    			// Reached only when the new page is lower than the last held page, so the scan
	    			// always finds a slot before the end and nothing is appended after the loop.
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
	    					// Inserting at j and then removing j + 1 swaps the old card for the
	    					// new one without changing the order of the others.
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
    		// Until the submit list has arrived, the cards are parked on the homework.
    		// relationDbHomeworkSubmitQuestionAnswerCard merges them once getAnswerCardState is 2
    		// and then clears the parked list.
    		homework.answerCardList = answerCardList;
    	}
    	
    	// This runs over every card passed in, including cards skipped above because no submit
    	// matched their user, so their images are still fetched.
    	for (int i = 0; i < answerCardList.size(); i++)
    	{
    		DbHomeworkAnswerCard answerCard = answerCardList.get(i);
    		
    		for (int j = 0; j < answerCard.questionAnswerList.size(); j++)
    		{
    			DbQuestionAnswer questionAnswer = answerCard.questionAnswerList.get(j);
    			
    			if (questionAnswer.answerType == 2 && 
    				questionAnswer.fileSize > 0)
    			{
    				// Path example: homeworkID 12, questionAnswerID 34, userID 56, answerType 2
    				// and pageNO 1 give savePath + "homework/answer_12_34_56_2_1.jpg".
    				questionAnswer.localFile = JlhsApp.savePath + "homework/answer_" + homework.homeworkID + "_" +
							                       				 questionAnswer.questionAnswerID + "_" + 
							                       				 questionAnswer.userID + "_" + 
							                       				 questionAnswer.answerType + "_" + 
							                       				 questionAnswer.pageNO + ".jpg";
    									      
    				// A size mismatch, including a file that is not there yet, queues a download
    				// without reading a checksum. Only a file of the right size is checksummed.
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
    					
    					// downloadFileState becomes 2 only when both size and checksum match. It
    					// becomes 1 when a download is queued and 3 when queueing returns null.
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
     * Merges cards parked on the homework into the submits and drops the parked list. This does
     * nothing unless getAnswerCardState is 2 and cards are parked.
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
     * Returns 1 while anything is pending, 2 when all settled but some fetch or download has state
     * 3, and 0 when all completed.
     */
    public static int checkCorrectHomeworkAllInfoDownloadState(DbHomework homework)
    {
    	int downloadState = 1;
    	
    	Transaction.correctHomeworkLock.writeLock().lock();
    	    
    	// Each early return must release the write lock itself, because the unlock at the end is
    	// not reached.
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

    	// While any fetch state or any image download is still 0 or 1, the result is 1. A state of
    	// 3 is only reported as 2 after nothing is pending any more, so this loop must stay ahead
    	// of the checks for 3.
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
    	
    	// 0 is returned only when every fetch state is 2 and no type 2 answer has
    	// downloadFileState 3.
    	return 0;
    }    
    
    /**
     * Queues each fetch that has not been started or has state 3, then retries image downloads in
     * state 0 or 3.
     */
    public static void getCorrectHomeworkInfo(DbHomework homework)
    {
    	Transaction.correctHomeworkLock.writeLock().lock();

    	// Only states 0 and 3 are requested again. A request already marked 1 is not queued twice,
    	// because the state is set while the write lock is held.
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
        		
        			// Downloads are retried only from states 0 and 3, using the localFile and
        			// saveFile already set on the answer.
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
    
    /**
     * Resets the auto-correct flags, then requests data again as in getCorrectHomeworkInfo, but
     * without retrying image downloads.
     */
    public static void refreshCorrectHomeworkInfo(DbHomework homework)
    {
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
    	
    	// Unlike getCorrectHomeworkInfo, a refresh also requests the submit list and answer cards
    	// again when they are already at 2. The question card and items are still requested only
    	// from 0 or 3.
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
    
    /**
     * Derives student answers, grades choice and true/false items against the standard answer,
     * then queues the grading results and one answer record per affected card.
     */
    public static void autoCorrectQuestionItem(DbHomework homework)
    {
    	// These lists are local and are filled under the lock. The transactions are built after
    	// the unlock, so the lock is not held while they are queued.
    	ArrayList<DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbQuestionAnswerItem>();
    	ArrayList<DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbQuestionAnswer>();
        
    	Transaction.correctHomeworkLock.writeLock().lock();
    	
    	// The flag is set before the loops, so for each homework this runs once until
    	// refreshCorrectHomeworkInfo resets it. Answer cards and question items must both be at
    	// state 2.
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
                			
            				tmpAnswerItem.homeworkSubmit = tmpHomeworkSubmit;
                    		
                    		// Question items are looked up by the answer item's itemSeq. A missing
                    		// entry leaves the answer item uncomputed and ungraded.
                    		DbQuestionItem tmpQuestionItem = homework.hashQuestionItem.get(tmpAnswerItem.itemSeq);
                    		
                    		// A question item with pageNO 0 takes the page of the first card in
                    		// which it is found.
                    		if (tmpQuestionItem != null && tmpQuestionItem.pageNO == 0)
                    		{
                    			tmpQuestionItem.pageNO = tmpAnswerCard.pageNO;
                    		}                    		              			                                            			
                			
                			//计算学生答案
                			if (tmpQuestionItem != null && tmpAnswerItem.isCaculateStudentAnswer == 0)
	    					{
	    						tmpAnswerItem.isCaculateStudentAnswer = 1; 
	    						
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
	    									// Crop example: item left 100, width 300, line top
	    									// 200, height 50 give a 320x70px box with the image
	    									// shifted to left:-90px and top:-190px, a 10px margin
	    									// on each side.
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
	    						if (tmpQuestionItem != null)
	    						{
	    							// Only item types 1 and 2 with a standard answer are graded
	    							// here. Other items stay at isCorrect 0.
	    							if (tmpQuestionItem.hasStandAnswer == 1 &&
	    								tmpQuestionItem.standardAnswer != null &&
	    								(tmpQuestionItem.itemType == 1 || tmpQuestionItem.itemType == 2))	    							
	    							{
	    								//客观题
	    								if (tmpQuestionItem.itemType == 1)
	    								{
	    									// A missing student answer is graded as wrong, not
	    									// skipped.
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
	    						// An item graded earlier still marks its submission as corrected,
	    						// but it does not set hasNewCorrectItem.
	    						if (tmpHomeworkSubmit.isHasCorrected == 0)
	                            {
	    	                       tmpHomeworkSubmit.isHasCorrected = 1;
	                            }
	    					}
                		}
            		}
                	
                	// Each card with at least one newly graded item gets one answerType 3 record.
                	// answerUserID is the card owner and userID is NetInterface.userID.
                	if (hasNewCorrectItem == true)
	                {
	                	// The nested classes are not static, so an enclosing DbInterface instance
	                	// is needed to create one.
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

}
