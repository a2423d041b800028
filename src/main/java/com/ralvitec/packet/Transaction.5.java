package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;

import java.util.ArrayList;

/**
 * Tracks one outstanding request by transactionID. param1 carries whatever the request handler
 * needs once the response arrives.
 */
public class Transaction
{
	/**
	 * Key used by getTransaction and delTransaction to find and remove this entry.
	 */
	public int transactionID = 0;
	/**
	 * For the answer-card request this holds an ArrayList<Long> of homework IDs. The response
	 * handler casts it back unchecked, so it must be set to that type.
	 */
	public Object param1 = null;
	/**
	 * Handles the answer-card response. Every card, line, item and select row is collected into
	 * in-memory lists first. The lists reach caculateQuestionAnswerInfo and
	 * relationHomeworkSubmitAnswerCard only when the whole body parsed without a single error;
	 * otherwise they are dropped. In both cases the homework IDs in the transaction are marked OK
	 * or error, and the transaction is removed.
	 */
	public static void processGetStudentHomeworkQuestionAnswerCardTransaction(NetPacket inPktRes)
	{
//		ANSWERCARDBODY
//			ANSWERCARD
//				line
//					homeworkID 作业ID 
//					answerUserID 作答用户ID 
//					questionAnswerID 作答ID 
//					questionCardID 题卡ID 
//					pageNO 页码
//			ANSWERCARDLINE
//				line
//					questionCardLineID 题卡行ID 
//					questionAnswerID 作答ID 
//					questionCardID 题卡ID 
//					itemType 行题目ID 
//					pageNO 页码 
//					begLineNO 开始行号 
//					endLineNO 结束行号 
//					realAreaLeft 真实区域相对于父区域的X坐标 
//					realAreaTop 真实区域相对于父区域的Y坐标 
//					realAreaWidth 真实区域宽度
//					realAreaHeight 真实区域高度
//			ANSWERCARDITEM
//				line
//					questionCardItemID 题卡题目ID 
//					questionCardLineID 题卡行ID 
//					questionAnswerID 作答ID 
//					realAreaLeft 真实区域相对于父区域的X坐标 
//					realAreaTop 真实区域相对于父区域的Y坐标 
//					realAreaWidth 真实区域宽度
//					realAreaHeight 真实区域高度
//					isCorrect 是否正确
//					score 分数
//					itemSeq 题目序号
//			ANSWERCARDSELECT
//				line
//					questionCardSelectID 题卡选项ID 
//					questionCardItemID 题卡题目ID 
//					questionCardLineID 题卡行ID 
//					questionAnswerID 作答ID 
//					realAreaCenterX 真实区域中心的相对于父区域的X坐标 
//					realAreaCenterY 真实区域中心的相对于父区域的Y坐标 
//					isSelected 是否选择
//					selectSeq 选择序号
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		// These four lists are filled across all sections, so a later section can fail after
		// earlier ones have added rows. That is why nothing is handed on until the end.
		ArrayList<DbInterface.DbHomeworkAnswerCard> answerCardList = new ArrayList<DbInterface.DbHomeworkAnswerCard>();
		ArrayList<DbInterface.DbQuestionAnswerLine> answerLineList = new ArrayList<DbInterface.DbQuestionAnswerLine>();
		ArrayList<DbInterface.DbQuestionAnswerItem> answerItemList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
		ArrayList<DbInterface.DbQuestionAnswerSelect> answerSelectList = new ArrayList<DbInterface.DbQuestionAnswerSelect>();
			
		// Any nonzero value stops every loop below through their conditions, and it selects the
		// error path at the end.
		int errorState = 0;

		
		// On a non-200 response the body is not parsed at all. Only the homework IDs are marked as
		// errors and the transaction is dropped.
		if(!inPktRes.resCode.str.equals("200"))
		{
			// A response whose transID has no matching transaction is ignored, with nothing
			// marked.
			Transaction trans = getTransaction(((NetPacket.PacketTrans)inPktRes.transHdr.additional).transID);
			if(trans == null)
			{
				return;
			}			
			@SuppressWarnings("unchecked")
			ArrayList<Long> homeowrkIDList = (ArrayList<Long>)trans.param1;	
			DbInterface.setGetHomeworkSubmitAnswerCardError(homeowrkIDList);
			// The transaction is removed here as well, so a failed response does not leave it
			// pending.
			Transaction.delTransaction(trans.transactionID);
			return;
		}
		// Only the body is copied: len bytes starting at body.offset of the packet buffer, so
		// headers never reach the XML parser.
		byte [] msg = new byte[inPktRes.body.len];
		CommFuncs.memcpy(inPktRes.msg, msg, inPktRes.body.offset, inPktRes.body.len);
		int ret = -1;
		// A return of 0 means success; anything else takes the error path with empty lists.
		ret = MyXml.parseMyXml(msg, rootList);
		if(ret == 0)
		{
			// Every root named ANSWERCARDBODY is processed; roots with other names are skipped.
			for(int i = 0; i < rootList.size() && errorState == 0; i++)
			{
				MyXml.MyXmlElement root = rootList.get(i);
				// Sections may arrive in any order and may repeat. Unknown section names are
				// ignored without error.
				if(root.name.str.equals("ANSWERCARDBODY") && root.childList != null)
				{
					for(int j = 0; j < root.childList.size() && errorState == 0; j++)
					{
						MyXml.MyXmlElement element = root.childList.get(j);
						if(element.name.str.equals("ANSWERCARD"))
						{
							if(element.childList != null)
							{
								for(int k = 0; k < element.childList.size() && errorState == 0; k++)
								{
									MyXml.MyXmlElement child = element.childList.get(k);
									// A child that is not "line", or a "line" with no children, is
									// skipped silently rather than treated as an error.
									if(child.name.str.equals("line") && child.childList != null)
									{
										// Values are reset for each line so a field from the
										// previous line can never carry over.
										long homeworkID = 0;  
										long answerUserID = 0;  
										long questionAnswerID = 0;  
										long questionCardID = 0;  
										int pageNO = 0; 
										long userID = 0;
										String userName = "";
										int answerType = 0;
										String answerTime = "";
										String saveFile = "";
										long fileSize = 0;
										String checkSum = "";
										int flags = 0;
										// Each recognised tag sets its own bit in flags, and
										// unknown tags are ignored. If a tag appears twice, the
										// later value wins and the bit stays set.
										for (int kk = 0; kk < child.childList.size() && errorState == 0; kk++) 
										{
											MyXml.MyXmlElement son = child.childList.get(kk);
											if (son.name.str.equals("homeworkID")) 
											{
												homeworkID = Long.parseLong(son.value.str);
												flags |= 1 << 0;
											}											
											else if (son.name.str.equals("answerUserID")) 
											{
												answerUserID = Long.parseLong(son.value.str);
												flags |= 1 << 1;											
											}
											else if (son.name.str.equals("questionAnswerID")) 
											{
												questionAnswerID = Long.parseLong(son.value.str);
												flags |= 1 << 2;											
											}
											else if (son.name.str.equals("questionCardID")) 
											{
												questionCardID = Long.parseLong(son.value.str);
												flags |= 1 << 3;											
											}
											else if (son.name.str.equals("pageNO")) 
											{
												pageNO = Integer.parseInt(son.value.str);
												flags |= 1 << 4;											
											}											
											else if (son.name.str.equals("userID")) 
											{
												userID = Long.parseLong(son.value.str);
												flags |= 1 << 5;											
											}											
											else if (son.name.str.equals("userName")) 
											{
												userName = son.value.str;
												flags |= 1 << 6;											
											}
											else if (son.name.str.equals("answerType")) 
											{
												answerType = Integer.parseInt(son.value.str);
												flags |= 1 << 7;											
											}											
											else if (son.name.str.equals("answerTime")) 
											{
												answerTime = son.value.str;
												flags |= 1 << 8;											
											}											
											else if (son.name.str.equals("saveFile")) 
											{
												saveFile = son.value.str;
												flags |= 1 << 9;											
											}
											else if (son.name.str.equals("fileSize")) 
											{
												fileSize = Long.parseLong(son.value.str);
												flags |= 1 << 10;											
											}
											else if (son.name.str.equals("checkSum")) 
											{
												checkSum = son.value.str;
												flags |= 1 << 11;											
											}
										}
										// All 12 fields are required, including userID through
										// checkSum, which the summary above omits. The test equals
										// flags == 0xFFF (4095); one missing field, for example
										// checkSum, leaves 2047 and fails.
										if((flags & (1 << 0)) != 0 &&
										   (flags & (1 << 1)) != 0 &&
										   (flags & (1 << 2)) != 0 &&
										   (flags & (1 << 3)) != 0 &&
										   (flags & (1 << 4)) != 0 &&
										   (flags & (1 << 5)) != 0 &&
										   (flags & (1 << 6)) != 0 &&
										   (flags & (1 << 7)) != 0 &&
										   (flags & (1 << 8)) != 0 &&
										   (flags & (1 << 9)) != 0 &&
										   (flags & (1 << 10)) != 0 &&
										   (flags & (1 << 11)) != 0 )
										{	//<line>
											//	<homeworkID>1</homeworkID>
											//	<answerUserID>1</answerUserID>
											//	<questionAnswerID>203</questionAnswerID>
											//	<questionCardID>11</questionCardID>
											//	<pageNO>1</pageNO>
											//  <userID>xxx</userID>
            								//  <userName>xxx</userName>
                							//  <answerType>xxx</answerType>
                							//  <answerTime>xxx</answerTime>
                							//  <saveFile>xxx</saveFile>
                							//  <fileSize>xxxx</fileSize>
                							//  <checkSum>xxxxx</checkSum>
                						   // </line>									 
											DbInterface.DbHomeworkAnswerCard answerCard = DbInterface.addDbHomeworkAnswerCard(answerCardList, 
													homeworkID, answerUserID, questionAnswerID, questionCardID, pageNO,
													userID, userName, answerType, answerTime, saveFile,
													fileSize, checkSum);
											// A null from the add call marks the whole packet as
											// failed. The loop conditions then stop all further
											// parsing.
											if(answerCard == null)
											{
												errorState = 1;
											}
										}
										else
										{
											// break ends this section's loop, and errorState stops
											// the outer loops, so no later section is read.
											System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet1");
											errorState = 1;
											break;
										}
									}
								}
							}
						}
						else if(element.name.str.equals("ANSWERCARDLINE"))
						{							
							if(element.childList != null)
							{
								for(int k = 0; k < element.childList.size() && errorState == 0; k++)
								{
									MyXml.MyXmlElement child = element.childList.get(k);
									if(child.name.str.equals("line") && child.childList != null)
									{
										long questionCardLineID = 0;
								    	long questionAnswerID = 0;
								    	long questionCardID = 0;
								    	int itemType = 0;
								    	int pageNO = 0;
								    	int begLineNO = 0;
								    	int endLineNO = 0;
								    	int realAreaLeft = 0;
								    	int realAreaTop = 0;
								    	int realAreaWidth = 0;
								    	int realAreaHeight = 0;
										int flags = 0;
										for (int kk = 0; kk < child.childList.size() && errorState == 0; kk++) 
										{
											MyXml.MyXmlElement son = child.childList.get(kk);
											if (son.name.str.equals("questionCardLineID")) 
											{
												questionCardLineID = Long.parseLong(son.value.str);
												flags |= 1 << 0;
											}											
											else if (son.name.str.equals("questionAnswerID")) 
											{
												questionAnswerID = Long.parseLong(son.value.str);
												flags |= 1 << 1;											
											}
											else if (son.name.str.equals("questionCardID")) 
											{
												questionCardID = Long.parseLong(son.value.str);
												flags |= 1 << 2;											
											}
											else if (son.name.str.equals("itemType")) 
											{
												itemType = Integer.parseInt(son.value.str);
												flags |= 1 << 3;											
											}											
											else if (son.name.str.equals("pageNO")) 
											{
												pageNO = Integer.parseInt(son.value.str);
												flags |= 1 << 4;											
											}
											else if (son.name.str.equals("begLineNO")) 
											{
												begLineNO = Integer.parseInt(son.value.str);
												flags |= 1 << 5;											
											}											
											else if (son.name.str.equals("endLineNO")) 
											{
												endLineNO = Integer.parseInt(son.value.str);
												flags |= 1 << 6;											
											}
											else if (son.name.str.equals("realAreaLeft")) 
											{
												realAreaLeft = Integer.parseInt(son.value.str);
												flags |= 1 << 7;											
											}											
											else if (son.name.str.equals("realAreaTop")) 
											{
												realAreaTop = Integer.parseInt(son.value.str);
												flags |= 1 << 8;											
											}
											else if (son.name.str.equals("realAreaWidth")) 
											{
												realAreaWidth = Integer.parseInt(son.value.str);
												flags |= 1 << 9;											
											}
											else if (son.name.str.equals("realAreaHeight")) 
											{
												realAreaHeight = Integer.parseInt(son.value.str);
												flags |= 1 << 10;											
											}
										}
										// All 11 line fields are required, so flags must equal
										// 0x7FF (2047).
										if((flags & (1 << 0)) != 0 &&
										   (flags & (1 << 1)) != 0 &&
										   (flags & (1 << 2)) != 0 &&
										   (flags & (1 << 3)) != 0 &&
										   (flags & (1 << 4)) != 0 &&
										   (flags & (1 << 5)) != 0 &&
										   (flags & (1 << 6)) != 0 &&
										   (flags & (1 << 7)) != 0 &&
										   (flags & (1 << 8)) != 0 &&
										   (flags & (1 << 9)) != 0 &&
										   (flags & (1 << 10)) != 0)
										{   //<line>
											//   <questionCardLineID>1</questionCardLineID> 
											//   <questionAnswerID>203</questionAnswerID>
											//   <questionCardID>11</questionCardID>
											//   <itemType>1</itemType>
											//   <pageNO>1</pageNO>
											//   <begLineNO>5</begLineNO>
											//   <endLineNO>10</endLineNO>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>100</realAreaTop>
											//   <realAreaWidth>400</realAreaWidth>
											//   <realAreaHeight>200</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardLineID>2</questionCardLineID> 
											//   <questionAnswerID>203</questionAnswerID>
											//   <questionCardID>11</questionCardID>
											//   <itemType>2</itemType>
											//   <pageNO>2</pageNO>
											//   <begLineNO>15</begLineNO>
											//   <endLineNO>10</endLineNO>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>300</realAreaTop>
											//   <realAreaWidth>400</realAreaWidth>
											//   <realAreaHeight>200</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardLineID>3</questionCardLineID> 
											//   <questionAnswerID>203</questionAnswerID>
											//   <questionCardID>11</questionCardID>
											//   <itemType>1</itemType>
											//   <pageNO>3</pageNO>
											//   <begLineNO>25</begLineNO>
											//   <endLineNO>10</endLineNO>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>500</realAreaTop>
											//   <realAreaWidth>400</realAreaWidth>
											//   <realAreaHeight>200</realAreaHeight>
											//</line>
											DbInterface.DbQuestionAnswerLine answerLine = DbInterface.addDbQuestionAnswerLine(answerLineList, 
													questionCardLineID, questionAnswerID, questionCardID, itemType, pageNO,
													begLineNO, endLineNO, realAreaLeft,
													realAreaTop, realAreaWidth, realAreaHeight);
											if(answerLine == null)
											{
												errorState = 1;
											}
										}
										else
										{
											System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet2");
											errorState = 1;
											break;
										}
									}
								}
							}
						}
						else if(element.name.str.equals("ANSWERCARDITEM"))
						{							
							if(element.childList != null)
							{
								for(int k = 0; k < element.childList.size() && errorState == 0; k++)
								{
									MyXml.MyXmlElement child = element.childList.get(k);
									if(child.name.str.equals("line") && child.childList != null)
									{
										long questionCardItemID = 0;
										long questionCardLineID = 0;
										long questionAnswerID = 0;
										int realAreaLeft = 0;
										int realAreaTop = 0;
										int realAreaWidth = 0;
										int realAreaHeight = 0;
										int isCorrect = 0;
										float score = 0.0F;
										int itemSeq = 0;										
										int flags = 0;
										for (int kk = 0; kk < child.childList.size() && errorState == 0; kk++) 
										{
											MyXml.MyXmlElement son = child.childList.get(kk);
											if (son.name.str.equals("questionCardItemID")) 
											{
												questionCardItemID = Long.parseLong(son.value.str);
												flags |= 1 << 0;
											}											
											else if (son.name.str.equals("questionCardLineID")) 
											{
												questionCardLineID = Long.parseLong(son.value.str);
												flags |= 1 << 1;
											}											
											else if (son.name.str.equals("questionAnswerID")) 
											{
												questionAnswerID = Long.parseLong(son.value.str);
												flags |= 1 << 2;											
											}
											else if (son.name.str.equals("realAreaLeft")) 
											{
												realAreaLeft = Integer.parseInt(son.value.str);
												flags |= 1 << 3;											
											}											
											else if (son.name.str.equals("realAreaTop")) 
											{
												realAreaTop = Integer.parseInt(son.value.str);
												flags |= 1 << 4;
											}											
											else if (son.name.str.equals("realAreaWidth")) 
											{
												realAreaWidth = Integer.parseInt(son.value.str);
												flags |= 1 << 5;											
											}
											else if (son.name.str.equals("realAreaHeight")) 
											{
												realAreaHeight = Integer.parseInt(son.value.str);
												flags |= 1 << 6;											
											}
											else if (son.name.str.equals("isCorrect")) 
											{
												isCorrect = Integer.parseInt(son.value.str);
												flags |= 1 << 7;											
											}
											else if (son.name.str.equals("score")) 
											{
												score = Float.parseFloat(son.value.str);
												flags |= 1 << 8;											
											}
											else if (son.name.str.equals("itemSeq")) 
											{
												itemSeq = Integer.parseInt(son.value.str);
												flags |= 1 << 9;											
											}
										}
										// All 10 item fields are required, so flags must equal
										// 0x3FF (1023).
										if((flags & (1 << 0)) != 0 &&
										   (flags & (1 << 1)) != 0 &&
										   (flags & (1 << 2)) != 0 &&
										   (flags & (1 << 3)) != 0 &&
										   (flags & (1 << 4)) != 0 &&
										   (flags & (1 << 5)) != 0 &&
										   (flags & (1 << 6)) != 0 &&
										   (flags & (1 << 7)) != 0 &&
										   (flags & (1 << 8)) != 0 &&
										   (flags & (1 << 9)) != 0 )
										{   //<line>
											//   <questionCardItemID>1</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>100</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
										
											//<line>
											//   <questionCardItemID>2</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>150</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
																						
											//<line>
											//   <questionCardItemID>3</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>200</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardItemID>4</questionCardItemID>
											//   <questionCardLineID>2</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>300</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardItemID>5</questionCardItemID>
											//   <questionCardLineID>2</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>350</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											    
											//<line>
											//   <questionCardItemID>6</questionCardItemID>
											//   <questionCardLineID>2</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>400</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
										
											//<line>
											//   <questionCardItemID>7</questionCardItemID>
											//   <questionCardLineID>3</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>500</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardItemID>8</questionCardItemID>
											//   <questionCardLineID>3</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>550</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardItemID>9</questionCardItemID>
											//   <questionCardLineID>3</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>600</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
										    DbInterface.DbQuestionAnswerItem answerItem = DbInterface.addDbQuestionAnswerItem(answerItemList, 
											    questionCardItemID, questionCardLineID, questionAnswerID, realAreaLeft, realAreaTop, realAreaWidth,	realAreaHeight, isCorrect,score, itemSeq); 
											if(answerItem == null)
										    {
											    errorState = 1;
										    }
										}
										else
										{
											System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet3");
											errorState = 1;
											break;
										}
									}
								}
							}
						}
						else if(element.name.str.equals("ANSWERCARDSELECT"))
						{							
							if(element.childList != null)
							{
								for(int k = 0; k < element.childList.size() && errorState == 0; k++)
								{
									MyXml.MyXmlElement child = element.childList.get(k);
									if(child.name.str.equals("line") && child.childList != null)
									{
										long questionCardSelectID = 0;
										long questionCardItemID = 0;
										long questionCardLineID = 0;
										long questionAnswerID = 0;
										int realAreaCenterX = 0;
										int realAreaCenterY = 0;
										int isSelected = 0;
										int selectSeq = 0;
										int flags = 0;
										for (int kk = 0; kk < child.childList.size() && errorState == 0; kk++) 
										{
											MyXml.MyXmlElement son = child.childList.get(kk);
											if (son.name.str.equals("questionCardSelectID")) 
											{
												questionCardSelectID = Long.parseLong(son.value.str);
												flags |= 1 << 0;
											}											
											else if (son.name.str.equals("questionCardItemID")) 
											{
												questionCardItemID = Long.parseLong(son.value.str);
												flags |= 1 << 1;
											}											
											else if (son.name.str.equals("questionCardLineID")) 
											{
												questionCardLineID = Long.parseLong(son.value.str);
												flags |= 1 << 2;
											}											
											else if (son.name.str.equals("questionAnswerID")) 
											{
												questionAnswerID = Long.parseLong(son.value.str);
												flags |= 1 << 3;											
											}
											else if (son.name.str.equals("realAreaCenterX")) 
											{
												realAreaCenterX = Integer.parseInt(son.value.str);
												flags |= 1 << 4;											
											}											
											else if (son.name.str.equals("realAreaCenterY")) 
											{
												realAreaCenterY = Integer.parseInt(son.value.str);
												flags |= 1 << 5;
											}											
											else if (son.name.str.equals("isSelected")) 
											{
												isSelected = Integer.parseInt(son.value.str);
												flags |= 1 << 6;											
											}
											else if (son.name.str.equals("selectSeq")) 
											{
												selectSeq = Integer.parseInt(son.value.str);
												flags |= 1 << 7;											
											}
										}
										// All 8 select fields are required, so flags must equal
										// 0xFF (255).
										if((flags & (1 << 0)) != 0 &&
										   (flags & (1 << 1)) != 0 &&
										   (flags & (1 << 2)) != 0 &&
										   (flags & (1 << 3)) != 0 &&
										   (flags & (1 << 4)) != 0 &&
										   (flags & (1 << 5)) != 0 &&
										   (flags & (1 << 6)) != 0 &&
										   (flags & (1 << 7)) != 0 )
										{   //<line>
											//   <questionCardSelectID>1</questionCardSelectID>
											//   <questionCardItemID>1</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaCenterX>150</realAreaCenterX>
											//   <realAreaCenterY>150</realAreaCenterY>
											//   <isSelected>0</isSelected>
											//   <selectSeq>0</selectSeq>
											//</line>
										
											//<line>
											//   <questionCardSelectID>2</questionCardSelectID>
											//   <questionCardItemID>1</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaCenterX>250</realAreaCenterX>
											//   <realAreaCenterY>150</realAreaCenterY>
											//   <isSelected>1</isSelected>
											//   <selectSeq>0</selectSeq>
											//</line>																						
											    
											//<line>
											//   <questionCardSelectID>3</questionCardSelectID>
											//   <questionCardItemID>2</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaCenterX>150</realAreaCenterX>
											//   <realAreaCenterY>200</realAreaCenterY>
											//   <isSelected>1</isSelected>
											//   <selectSeq>1</selectSeq>
											//</line>
										
											//<line>
											//   <questionCardSelectID>4</questionCardSelectID>
											//   <questionCardItemID>2</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaCenterX>250</realAreaCenterX>
											//   <realAreaCenterY>200</realAreaCenterY>
											//   <isSelected>0</isSelected>
											//   <selectSeq>1</selectSeq>
											//</line>
											DbInterface.DbQuestionAnswerSelect answerSelect = DbInterface.addDbQuestionAnswerSelect(answerSelectList,
													questionCardSelectID, questionCardItemID, questionCardLineID, questionAnswerID, 
													realAreaCenterX, realAreaCenterY, isSelected, selectSeq);
											if(answerSelect == null)
											{
												errorState = 1;
											}
										}
										else
										{
											System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet4");
											errorState = 1;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// A body that fails to parse counts as an error, so the homework IDs are marked as
			// errors below.
			errorState = 1;			
		}
		// Printing walks rootList, so it has to run before freeMyXml releases the tree.
		MyXml.printfMyXml(msg, rootList);

		// Frees the tree on the success and failure paths alike. The parsed values now live only
		// in the four lists.
		MyXml.freeMyXml(rootList);

		// The transaction is looked up only after parsing. If none exists, the collected lists are
		// dropped and no homework status changes.
		Transaction trans = getTransaction(((NetPacket.PacketTrans)inPktRes.transHdr.additional).transID);	
		if(errorState == 0)
		{
			if(trans != null)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Long> homeowrkIDList = (ArrayList<Long>)trans.param1;	
				// Runs only with complete lists. The homework IDs are marked OK only after both
				// calls return.
				DbInterface.caculateQuestionAnswerInfo(answerCardList, answerLineList, answerItemList, answerSelectList);
				DbInterface.relationHomeworkSubmitAnswerCard(answerCardList);
				DbInterface.setGetHomeworkSubmitAnswerCardOK(homeowrkIDList);
			}												
		}
		else
		{
			if(trans != null)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Long> homeowrkIDList = (ArrayList<Long>)trans.param1;	
			    DbInterface.setGetHomeworkSubmitAnswerCardError(homeowrkIDList);	
			}
		}
		// The transaction is removed exactly once, whether the result was OK or error.
		if(trans != null)
		{
			Transaction.delTransaction(trans.transactionID);
		}		
	}
}
