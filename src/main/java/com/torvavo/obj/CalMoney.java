/*
 * Estimates a taxi fare for a distance in metres from fare settings held in static Tcpservice
 * fields, and derives a low and a high quote around it. The constructor gets the metered fare from
 * calMoney and rounds it half-up to a whole amount. It then scales that amount by the bottom and
 * top factors and rounds each quote up to a multiple of 5. The results are left in the three
 * public fields.
 */
package com.torvavo.obj;

import com.torvavo.apk.Tcpservice;

import java.math.BigDecimal;

public class CalMoney{
	
	public double dMoney = 0;
	public double dTopMoney = 0;
	public double dBottomMoney = 0;
	
	public CalMoney(int intDistance)
	{
		//基本里程(公里)
		double dTaxiBasicDistance = Tcpservice.dTaxiBasicDistance;
    	//跳表單位距離(公里)
		double dTaxiUniDistance = Tcpservice.dTaxiUnitDistance;
    	//跳表單位金額
		double dTaxiUniFee = Tcpservice.dTaxiUnitFee;
		//起跳金額
		double dTaxiBasicFee = Tcpservice.dTaxiBasicFee;
		//底价係數
		double dTaxiFeeBottomFactor = Tcpservice.dTaxiFeeBottomFactor;
		//高价係數
		double dTaxiFeeTopFactor = Tcpservice.dTaxiFeeTopFactor;
		
		//取得正常里程計價
		dMoney = calMoney(intDistance, dTaxiBasicFee, dTaxiBasicDistance, dTaxiUniDistance, dTaxiUniFee);
		//正常計費四捨五入
    	BigDecimal bd = new BigDecimal(dMoney);
        // Rounds half up to a whole amount; for example, 102.5 becomes 103.
        bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
        dMoney = bd.doubleValue();
    	
        
        
    	//低价
    	dBottomMoney = dMoney * dTaxiFeeBottomFactor;  
    	//高价    			
    	dTopMoney = dMoney * dTaxiFeeTopFactor;   
    	
    	//無條件進位調整为5的倍数
    	dBottomMoney = dBottomMoney / 5;
    	// This is a ceiling to the next whole step. With dMoney 103 and a factor of 0.9, 92.7 / 5
    	// = 18.54 becomes 19, and the next line gives 95. An exact multiple such as 90 stays 90.
    	dBottomMoney = dBottomMoney - (int)dBottomMoney != 0 ? (int)dBottomMoney + 1 : (int)dBottomMoney;  
    	dBottomMoney = dBottomMoney * 5;
    	//無條件進位調整为5的倍数
    	dTopMoney = dTopMoney / 5;
    	dTopMoney = dTopMoney - (int)dTopMoney != 0 ? (int)dTopMoney + 1 : (int)dTopMoney;      	
    	dTopMoney= dTopMoney * 5;
    	
    	
    	// 取整數
    	//低价        		
        dBottomMoney = Double.parseDouble(String.valueOf((int)dBottomMoney));
        //高价        		
        dTopMoney = Double.parseDouble(String.valueOf((int)dTopMoney));    		
    	
    	
	}
	
	/**
	 * Charges the basic fee for the first dTaxiBasicDistance kilometres, then one unit fee for
	 * each started unit distance beyond it, plus one extra jump even when the excess is an exact
	 * multiple. For example, take 3500 m with basic 1.25 km, unit 0.2 km, unit fee 5 and basic fee
	 * 70. The excess is 2.25 km, so 11.25 jumps floor to 11, plus 1 gives 12, and the fare is 70 +
	 * 60 = 130.
	 */
	public double calMoney(
    		double dDistance,
    		double dTaxiBasicFee,
    		double dTaxiBasicDistance,
    		double dTaxiUniDistance,    		
    		double dTaxiUniFee)
    {  	
    	//起跳金額
    	double dMoney = dTaxiBasicFee;
    	//行駛距離 -> 去除基本矩離 -> 公尺轉公里    	
    	double dDistance_Go = (dDistance  - (dTaxiBasicDistance * 1000)) / 1000;
    	
    	//超出基本里程
    	if(dDistance_Go > 0 && dTaxiUniDistance > 0){
    		// Reached only when the distance goes beyond the basic range and the unit distance is
    		// positive, which also keeps the division away from zero.
    		try {
				double dJump =  dDistance_Go/ dTaxiUniDistance;
				Tcpservice.LogE("Jump", String.valueOf(dDistance_Go) + " / " + String.valueOf(dTaxiUniDistance));
				//取整數後加一跳				
				dJump = Math.floor(dJump) + 1;
				dMoney += (dJump * dTaxiUniFee);     			
				
				Tcpservice.LogE("Jump", String.valueOf(dJump) );	            
				Tcpservice.LogE("Money", String.valueOf(dMoney) );
			} catch (Exception e) {}            
        }
    	
    	return dMoney;

    }
}
