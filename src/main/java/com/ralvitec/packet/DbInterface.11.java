package com.ralvitec.packet;

import android.graphics.Bitmap;
import java.util.ArrayList;

/**
 * Holds the answer-card record types along with the statistics and auto-correction routines that
 * work on them.
 */
public class DbInterface 
{	
	// 学生试题作答明细
	public class DbQuestionAnswerSelect
	{
		public long questionCardSelectID;	// 题目答题卡明细ID //
		public long questionCardItemID;		// 答案明细ID //
		public long questionCardLineID;		// 答案行ID //
		public long questionAnswerID;		// 答题明细ID//
		public int realAreaCenterX;			// 实际选框中心点X
		public int realAreaCenterY;			// 实际选框中心点Y
		public int isSelected;				// 是否被选择 (1) 已选择 (0)未选择
		/**
		 * The statistics map selectSeq 1 to 7 to options A to G.
		 */
		public int selectSeq;				// 顺序号(1-N)
		
		/**
		 * These are inner (non-static) classes, so creating one needs a DbInterface instance, as
		 * in (new DbInterface()).new DbQuestionAnswer().
		 */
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
		}
	}
	
	// 学生试题批改项
	public class DbQuestionAnswerLine
	{
		public long questionCardLineID;		// 答案行ID //
		public long questionCardID;			// 答题卡ID //
		public long questionAnswerID;		// 答题明细ID//
		public int itemType;				// 答案项类型(1)单选(2)多选(3)判断(4)填空(5)解答
		public int pageNO;					// 大题所在页(1-N)
		public int begLineNO;				// 开始行号(1-N)
		public int endLineNO;				// 结束行号(1-N)
		public int realAreaLeft;			// 实际选框左边
		public int realAreaTop;				// 实际选框顶边
		public int realAreaWidth;			// 实际选框宽度
		public int realAreaHeight;			// 实际选框高度

		/**
		 * Created empty by the constructor, so it is not null after construction.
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
		}
	}
	
	// 学生作答答题卡
	public class DbQuestionAnswer
	{
		public long questionAnswerID;		// 答题卡ID
		public long questionCardID;			// 答题卡定义ID //
		public int pageNO;					// 答题卡页数
		public long answerUserID;			// 考生ID
		public long userID;					// 用户ID
		public String userName;				// 用户姓名
		public int answerType;				// 作答类型
		public String answerTime;			// 作答时间
		public String saveFile;				// 服务器存储文件名
		public String localFile;			// 本地存储文件名
		public long fileSize;				// 文件大小
		public String checkSum;				// 文件校验值
		
		public int downloadFileState;		// (1) 已下载图片文件 (0/null) 未下载
		public int uploadFileState;			// 是否上传图片文件的状态 (1) 已上传 (0/null) 未上传
		public int transactionState;		// 是否数据已全部上传的状态 (1) 已上传 (0/null) 未上传
		public int setQuestionAnswerState;  // 是(1)/否(0) 有经本人作答的答题卡
		/**
		 * 1 once bmp has been loaded; bmp stays null until then.
		 */
		public int isLoadBmp;
		public Bitmap bmp;
		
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
		}
	}	

	// 学生答题卡
	public class DbHomeworkAnswerCard
	{
		public long homeworkID;
		public long userID;
		public long questionAnswerID;					// 当前正确作答卡 ID
		public int pageNO;								// 当前正确作答页数
		public int correctState;						// 整卡批改状态 (1) 已批改 (0) 未批改
		public int hasQuestionAnswer;					// 是(1)/否(0) 有经本人作答的答题卡
		public int uploadDataState;						// 是(1)/否(0) 答题卡数据已上传
		public int uploadFileState;						// 是(1)/否(0) 答题卡文件 已上传
		
		public ArrayList<DbQuestionAnswer> questionAnswerList;
		public ArrayList<DbQuestionAnswerLine> questionAnserLineList;
		
		public DbHomeworkAnswerCard()
		{
			homeworkID=0;
			userID = 0L;
			questionAnswerID = 0;						// 当前正确作答卡 ID
			pageNO = 0;									// 当前正确作答页数
			correctState = 0;							// 整卡批改状态 (1) 已批改 (0) 未批改
			hasQuestionAnswer = 0;						// 是(1)/否(0) 有经本人作答的答题卡
			uploadDataState = 0;						// 是(1)/否(0) 答题卡数据已上传
			uploadFileState = 0;						// 是(1)/否(0) 答题卡文件 已上传
			
			questionAnswerList = new ArrayList<DbQuestionAnswer>();
			questionAnserLineList = new ArrayList<DbQuestionAnswerLine>();
		}
	}

	public class DbHomeworkSubmit		// 用户作业提交状态
	{
		public long homeworkID;
		public long userID;
		public String userName;
		public String studentID;
		public float score;
		/**
		 * Only state 2 counts a student as finished in the statistics.
		 */
		public int state;							// (0) 未提交 (1) 已提交 (2) 已完成
		public String submitTime;					// 提交时间
		public int getAnswerCardState;
		public int setSubmitScoreState;
		/**
		 * 1 includes the student in the homework score statistics; auto-correction sets it when it
		 * changes one of the student's items.
		 */
		public int isHasCorrected;
		
		public int alreadySubmitItems;   			// 已作的项目数(包括系统自动批改项)
		public int alreadyCorrectItems;				// 已批的项目数(包括系统自动批改项)
		
		// 用户作业内容
		public ArrayList<DbHomeworkAnswerCard> answerCardList;
		
		public DbHomeworkSubmit()
		{
			homeworkID = 0;
			userID = 0;
			userName = "";
			studentID = "";
			score = 0f;
			state = 0;							// (0) 未提交 (1) 已提交 (2) 已完成
			submitTime = "";					// 提交时间
			getAnswerCardState = 0;
			setSubmitScoreState = 0;
			isHasCorrected = 0;					// 是否有批改
			
			alreadySubmitItems = 0;   			// 已作的项目数(包括系统自动批改项)
			alreadyCorrectItems = 0;			// 已批的项目数(包括系统自动批改项)
			
			// 用户作业内容
			answerCardList = new ArrayList<DbHomeworkAnswerCard>();
		}
	}
	
	// 试题明细项
	public class DbQuestionItem
	{
		public long questionItemID;				// 题目明细ID
		public long questionID;					// 题目ID
		public long rootQuestionID;				// 根题目ID
		public int itemType;					// 答案项类型(1)单选(2)多选(3)判断(4)填空(5)解答
		public int itemSeq;						// 答题项顺序号(1-N)
		public float fullScore;					// 题目满分
		public String standardAnswer;			// 参考答案
		public int[] selectAnswer;				// 客观题选择题 正确项 第N项 为1 表示正确(非选择项填0)
		public int shouldSubmitstudents;		// 学生作答统计 应交
		public int alreadySubmitStudents;		// 学生作答统计 已交
		public int alreadyCorrectedStudents;	// 学生作答统计 已批改
		public int hasStandAnswer;				// 是否有标准答案
		public int pageNO;						// 当前页数
		
		public DbQuestionItem()
		{
			questionItemID = 0;					// 题目明细ID
			questionID = 0;						// 题目ID
			rootQuestionID = 0;					// 根题目ID
			itemType = 0;						// 答案项类型(1)单选(2)多选(3)判断(4)填空(5)解答
			itemSeq = 0;						// 答题项顺序号(1-N)
			fullScore = 0f;						// 题目满分
			standardAnswer = "";				// 参考答案
			// Fixed at 26 slots, one per option position.
			selectAnswer = new int[26];
			shouldSubmitstudents = 0;			// 学生作答统计 应交
			alreadySubmitStudents = 0;			// 学生作答统计 已交
			alreadyCorrectedStudents = 0;		// 学生作答统计 已批改 
			hasStandAnswer = 0;					// 是否有标准答案
			pageNO = 0;							// 当前页数
		}
	}

	// pAllCorrectList : 该题目的作答项列表
	// 本函数独立运行无锁
	public static int parseQuestionSingleItemClassTotalWithoutLock(DbHomework phomework, int pItemSeq, ArrayList<DbQuestionAnswerItem> pAllCorrectList)
	{
		// Counts students whose state is 2; this count decides whether marking is finished.
		// tmpalreadyCorrectedStudents counts students with isHasCorrected 1 and is the divisor for
		// the score statistics.
		int alreadyCorrectedStudents = 0;
		int tmpalreadyCorrectedStudents = 0;
		int nFullScoreStudents=0;			// 满分人数
		int nZeroScoreStudents=0;			// 零分人数
		float nCountScore=0F;				// 总成绩
		float maxScore = 0F;
		// -1 marks "no score yet", which assumes scores are never negative. maxScore uses 0 the
		// same way.
		float minScore = -1F;
		
		// 根据本次作业总体考试成绩，修订对应的考试科目最高分 最低分纪录
		caculateCorrectQuestionItemStudentsWithCorrected(phomework);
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
		// With no corrected student, the homework max, min, average and rates keep their previous
		// values rather than being reset. This also avoids dividing by zero.
		if(tmpalreadyCorrectedStudents>0)
		{
			phomework.maxScore = maxScore;
			phomework.minScore = minScore;
			phomework.averageScore = nCountScore/tmpalreadyCorrectedStudents;
			// Example: 3 corrected students totalling 210 with fullScore 100 give scoreRate 70 and
			// lossRate 30. This relies on fullScore being above zero.
			phomework.scoreRate = nCountScore*100f/(tmpalreadyCorrectedStudents*phomework.fullScore);
			phomework.lossRate = 100f - phomework.scoreRate;  // 失分率
			// The count is multiplied by 100 as an int before the float division: 2 of 3 students
			// gives 200/3 = 66.67.
			phomework.fullScoreRate = (float) (phomework.fullScoreStudents*100)/tmpalreadyCorrectedStudents; // 满分率
			phomework.zeroScoreRate = (float) (phomework.zeroScoreStudents*100)/tmpalreadyCorrectedStudents; // 零分率			
		}
		
		// 循环该题目的每个作答项，修改对应成绩项，修改对应题目选项的全班信息（班级选择人数分布统计）
		DbHomeworkItemClassTotal pidiClassTotal = phomework.itemClassTotalList.get(pItemSeq-1);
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
			
			// Only isCorrect values 1, 2 and 3 are counted; items with any other value add nothing
			// to the totals.
			if(divAnswerItem.isCorrect==1 || divAnswerItem.isCorrect==2 || divAnswerItem.isCorrect==3 )  
			{      
				// The type comes from the class-total entry here, whereas the all-items method
				// reads it from the answer line.
				if(pidiClassTotal.itemType==1)         // 单选项
				{                                                                        // 班级映射该学生的选择结果
					for(int m=0;m<divAnswerItem.questionAnserSelectList.size();m++)  // 获取该项作答中的所有选择项,并计数到相关的选择项上 单选项
					{
						DbQuestionAnswerSelect divAnswerSelect = divAnswerItem.questionAnserSelectList.get(m);
						
						// maxItemSelects only ever grows, and only single-choice items update it.
						// This method never resets it.
						if(divAnswerSelect.selectSeq>phomework.maxItemSelects)
						{
							phomework.maxItemSelects = divAnswerSelect.selectSeq;
						}
						
						if(divAnswerSelect.isSelected==1)
						{
							// selectSeq 1 to 7 map to A to G; a selected option with any other
							// number is not counted.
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
				
				// Full score is tested first, so when fullScore is 0 a score of 0 counts as full,
				// not zero. Both tests use exact float equality.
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
			// The three counters together equal the number of counted items and form the divisor.
			// Example: countScore 15 over 3 items with fullScore 10 gives average 5 and scoreRate
			// 50.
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
			// minScore is set to 0 so the -1 sentinel is not stored when nothing was counted.
			pidiClassTotal.minScore = 0f;
		}
		
		// Marking counts as finished when the number of students with state 2 equals
		// shouldSubmitstudents. correctState moves to 2 once, and the transaction is queued only
		// on that change.
		if(alreadyCorrectedStudents==phomework.shouldSubmitstudents)   // 批改完成
		{
			if(phomework.correctState!=2)
			{
				phomework.correctState=2;
				Transaction.buildSetHomeworkCorrectStateTransaction(phomework);
			}
		}
		
		// The item's class total is queued on every call, whether or not it changed.
		Transaction.buildSetSingleHomeworkItemClassTotalTransaction(pidiClassTotal); // 设置某道题目的班级统计信息
		
		return(0);
	}	// end of function parseQuestionSingleItemClassTotalWithoutLock
	
	// 本函数独立运行无锁
	public static int parseStudentQuestionItemClassTotalWithoutLock(DbHomework phomework)
	{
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
						
						// itemSeq is 1-based. This lookup runs before the isCorrect filter, so
						// every answer item needs an itemSeq within the list, even one that will
						// not be counted. An itemSeq of 0 throws IndexOutOfBoundsException.
						DbHomeworkItemClassTotal pidiClassTotal = phomework.itemClassTotalList.get(divAnswerItem.itemSeq-1);
				
						if(divAnswerItem.isCorrect==1 || divAnswerItem.isCorrect==2 || divAnswerItem.isCorrect==3 )  
						{      
							// Here the type is read from the answer line, not from the class-total
							// entry.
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
		
		// Averages are computed for every entry in the list, not only for the first
		// maxQuestionItem.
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
		// All item class totals are queued on every call.
		Transaction.buildSetHomeworkItemClassTotalTransaction(phomework); // 设置全部题目的班级统计信息
		
		
		return(0);
	}

	/**
	 * Marks every other student's first answer to panswerItem's itemSeq by comparing it with the
	 * item's standardAnswer. Only single (1) and multiple (2) choice items are marked: full score
	 * when equal, 0 otherwise. Changed items, and one DbQuestionAnswer per changed student, are
	 * queued for upload.
	 */
	public static void autoCorrectQuestionOtherItem(DbHomework phomework,DbQuestionAnswerItem panswerItem)
	{
		ArrayList<DbQuestionAnswerItem> alldivAnswerItemList = new ArrayList<DbQuestionAnswerItem>();
		ArrayList<DbQuestionAnswer> alldivAnswerList = new ArrayList<DbQuestionAnswer>();
		
		// 锁定数据
		Transaction.correctHomeworkLock.writeLock().lock();
		
		DbQuestionItem divQuestionItem = phomework.hashQuestionItem.get(panswerItem.itemSeq);
		for(int i=0; i<phomework.homeworkSubmitList.size(); i++)
		{
			// 每个学生只处理第一个对应题号的作答项
			boolean isFindAnswerItem = false;
			boolean isUploadAnswer = false;
			DbHomeworkSubmit divHomeworkSubmit = phomework.homeworkSubmitList.get(i);
			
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
							// The answer that panswerItem belongs to is matched by
							// questionAnswerID and left untouched. That student's search ends here
							// without any change.
							if(divAnswerItem.questionAnswerID == panswerItem.questionAnswerID)
							{
								isFindAnswerItem = true;
								// break only leaves the innermost loop; the flag set above also
								// stops the card and line loops.
								break;
							}
							
							// 如果是单选项，判断作答是否正确
							if(divQuestionItem.itemType==1)
							{
								// A null studentAnswer counts as wrong. Otherwise the result is an
								// exact, case-sensitive String.equals against standardAnswer.
								if(divAnswerItem.studentAnswer!=null && divQuestionItem.standardAnswer.equals(divAnswerItem.studentAnswer))
								{
									// 修改该学生该作答项的批改结果为全对
									if(divAnswerItem.isCorrect != 1)
									{
										divAnswerItem.isCorrect = 1;
										// A correct answer always receives the item's full score,
										// with no partial credit.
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
											// Setting isHasCorrected brings this student into the
											// score statistics computed by the parse methods.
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
							
							// Any item with the same itemSeq ends this student's search, even when
							// its type is neither 1 nor 2 and nothing was marked. So at most one
							// item per student is changed.
							isFindAnswerItem = true;
							break;							
						} // if itemSeq == item seq		
					} // for l
				} // for k		
			} // for j
		} // for i
		
		// 解除锁定
		Transaction.correctHomeworkLock.writeLock().unlock();
		
		// Transactions are built only when at least one item changed.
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
}
