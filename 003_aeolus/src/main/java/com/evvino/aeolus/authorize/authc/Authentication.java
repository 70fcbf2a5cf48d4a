/*
 * Guest-level endpoints under /authc that log the current Shiro subject in by account and
 * password, and log it out. accountAuthc turns the request record into a username/password token
 * that carries the client IP, then hands it to login. login maps Shiro's failure types to
 * validation error codes AUTH-1010 to AUTH-1013, so callers see a code rather than a Shiro
 * exception.
 */
package com.evvino.aeolus.authorize.authc;

import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Redirect;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ValidateException;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 登录认证服务
* 1.账号密码登录认证
*/
@Path(value="/authc", desc="登录认证服务接口")
@Permission(Level.Guest)
public class Authentication {
	private static Logger logger = LoggerFactory.getLogger(Authentication.class);
	protected ActiveRecordDAO activeRecordDAO = null;  
	
	public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
		this.activeRecordDAO=activeRecordDAO;
	} 
	
	/**
	 * Reads the ACCOUNT and PASSWORD columns of the request record, and passes the client IP
	 * address as the token's host.
	 */
	@Path(value="/account", desc="账号密码认证")
	@Service
	public void accountAuthc(AeolusData data)throws FacadeException{
		logger.debug(LogUtils.format("账号密码认证", data));
		Record<String, Object> account=data.getRecord();		
		String userName = account.getString("ACCOUNT");
		String password = account.getString("PASSWORD");		
		login(new UsernamePasswordToken(userName, password, data.getClientIPAddress()));
	}

	/**
	 * 以令牌登录当前用户,认证失败时给出账号密码认证的错误码
	 */
	public static void login(AuthenticationToken token) throws ValidateException {
		// The principal is read before the attempt so that each failure branch can log which
		// account failed.
		Object userName = token.getPrincipal();
		// Catch order matters: the three specific exceptions are subclasses of ShiroException and
		// must come first, or they would be unreachable.
		try {			
			Subject subject = SecurityUtils.getSubject();
			subject.login(token);	
			return;
		}catch(UnknownAccountException  e){
			logger.error(LogUtils.format("登录失败,账号不存在!",userName));
			throw new ValidateException("AUTH-1010");
		}catch(IncorrectCredentialsException e){
			logger.error(LogUtils.format("登录失败,密码不正确!",userName));
			throw new ValidateException("AUTH-1011");
		}catch(LockedAccountException  e){
			logger.error(LogUtils.format("登录失败,账号被冻结!",userName));
			throw new ValidateException("AUTH-1012");
		}catch(ShiroException e){
			// Any other Shiro failure is logged with its stack trace and reported as AUTH-1013.
			logger.error(LogUtils.format(new StringBuilder(String.valueOf(userName)).append("登录失败").toString()),e);
			throw new ValidateException("AUTH-1013");
		}	
	}	

	@Path(value="/logout", desc="安全退出")
	@Service
	@Redirect(suffix="")
	public String logout() throws FacadeException{
		logger.debug(LogUtils.format("安全退出"));
		// Logs out whichever subject Shiro binds to the current request.
		SecurityUtils.getSubject().logout();
		return "";
	}
}
