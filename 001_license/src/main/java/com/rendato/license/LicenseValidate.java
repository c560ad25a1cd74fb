/*
 * Singleton that loads the license once and checks it. The constructor reads pubKey.lic from the
 * classpath, takes the license stream from getLicenseInputStream, decrypts it, and falls back to
 * License.DefaultLicense on any error. validate sets the license's validateCode through the expiry
 * and hardware checks, then runs a timed-use check backed by a UseInformation file, and reBuild
 * swaps in a freshly loaded instance. Static fields are initialized in declaration order, so
 * resourceLoader and sysFileService already exist when the instance is built.
 */
package com.rendato.license;

import com.rendato.fs.comm.FileServiceDetail;
import com.rendato.fs.comm.FileServiceResponse;
import com.rendato.fs.service.IRemotingFileHandle;
import com.rendato.license.support.ComputerInfoUtils;
import com.rendato.license.support.Constants;
import com.rendato.license.support.SpringContextHolder;
import com.rendato.rcm.common.config.Global;
import com.rendato.rcm.modules.config.utils.GlobalConfigUtils;
import com.rendato.rcm.modules.sys.entity.SysFile;
import com.rendato.rcm.modules.sys.service.SysFileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public final class LicenseValidate {
	private static ResourceLoader resourceLoader = new DefaultResourceLoader();
	private License license;
	/**
	 * Taken once per instance from the running machine and compared with the licensed values in
	 * validateServerInfo.
	 */
	private ServerInfo serverInfo = ComputerInfoUtils.getServerInfo();
	
	/**
	 * Looked up from the Spring context at class load; getFileServiceResponse checks it for null
	 * before use.
	 */
	private static  SysFileService sysFileService = SpringContextHolder.getBean(SysFileService.class);
	
    /**
     * Built eagerly at class initialization, after the two static fields above it.
     */
    private static LicenseValidate instance = new LicenseValidate();

    private IRemotingFileHandle remotingFileHandle;
    
	private LicenseValidate() {
		LicenseDecryptor decryptor = new LicenseDecryptor();
		InputStream pubKeyIs = null;
		InputStream licenseIs = null;
		try {
			Resource pubKeyResource = resourceLoader.getResource(License.PUB_KEY_FILE);
			pubKeyIs = pubKeyResource.getInputStream();
			licenseIs = getLicenseInputStream();

			license = decryptor.decryptFilePath(pubKeyIs).licenseFilePath(licenseIs).decrypt();
		} catch (Exception ex) {
			// Any exception while loading or decrypting leaves this instance holding the trial
			// license instead.
			license = License.DefaultLicense();
		} finally {
			IOUtils.closeQuietly(pubKeyIs);
			IOUtils.closeQuietly(licenseIs);
		}
	}
	
	public static LicenseValidate getInstance() {
		return instance;
	}
	
	/**
	 * 重建license
	 * @return
	 */
	public static LicenseValidate reBuild() {
		// Replaces the shared static instance; callers that still hold the old reference keep its
		// license.
		instance = new LicenseValidate();
		return instance;
	}
	
	

	/**
	 * @return the license
	 */
	public License getLicense() {
		return license;
	}

	/**
	 * @return the serverInfo
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}


	/**
	 * Trial mode goes straight to the timed-use check. Other modes check expiry first, and
	 * MODE_FULL also checks the hardware; a code those checks left null becomes SUCCESS.
	 */
	public void validate() {
		try {
			//验证有效期
			if (License.MODE_UNREGISTERED != license.getMode()) {
				validateAvailableDate();
				
				//验证商用模式
				if(License.MODE_FULL == license.getMode()) {
					//验证服务器信息 MAC地址、cpu、主板序列号、机器Id
					 validateServerInfo();
				}
				
				// Only a null code is promoted, so a FAIL_DATE or FAIL_SERVER set just above is
				// kept.
				if(license.getValidateCode() == null) {
					 license.setValidateCode(Constants.ValidateCode.SUCCESS);
				}
			}
			validateToBeContinued();
		} catch (Exception th) {
			// Any exception, including the one the timed-use check throws, overwrites the code
			// with FAIL_OTHER before it is rethrown wrapped.
			license.setValidateCode(Constants.ValidateCode.FAIL_OTHER);
			
			throw new LicenseValidateException("License验证失败", th);
		}
	}

	/**
	 * 验证有效期
	 */
	private void validateAvailableDate() {
		Date availableDate = license.getAvailableDate();
		// A license with no expiry date never expires.
		if(availableDate != null) {
			Date currDate = new Date();
			if (availableDate.before(currDate)) {
				license.setValidateCode(Constants.ValidateCode.FAIL_DATE);
			}
		}
	}

	/**
	 * 验证服务器信息 MAC地址、cpu、主板序列号、机器ID
	 */
	private void validateServerInfo() {
		ServerInfo licenseServerInfo = license.getServerInfo();
        ServerInfo currentServerInfo = serverInfo;
        
        // A license without server info passes the hardware check.
        if (licenseServerInfo ==null) {
        	return ;
        }

        // Both MAC lists must be the same size and the current list must contain every licensed
        // MAC; CPU, mainboard and machine ID are compared ignoring case. Licensed [A,B] passes
        // against current [B,A] but fails against [A,B,C] on size.
        if (currentServerInfo.getMacAddress().size() != licenseServerInfo.getMacAddress().size() ||
        		!currentServerInfo.getMacAddress().containsAll(licenseServerInfo.getMacAddress().stream().distinct().sorted().collect(Collectors.toList())) ||
        		
        		!currentServerInfo.getCpuSerial().equalsIgnoreCase(licenseServerInfo.getCpuSerial()) ||
        		!currentServerInfo.getMainBoardSerial().equalsIgnoreCase(licenseServerInfo.getMainBoardSerial()) ||
        		!currentServerInfo.getMachineId().equalsIgnoreCase(licenseServerInfo.getMachineId())
	    ) {
        	//验证失败
        	license.setValidateCode(Constants.ValidateCode.FAIL_SERVER);
        }
	}
	
	/**
	 * 未通过验证时按运行时间周期限制使用
	 * 
	 * @throws IOException
	 */
	private void validateToBeContinued() throws IOException {
		// Runs for any code other than SUCCESS, including the trial code and the failure codes.
		if(!Constants.ValidateCode.SUCCESS.equals(license.getValidateCode())) {
			File path = new File("");
			//获取运行时的路径
			String filePath = path.getCanonicalPath();
			// The file sits in the working directory and holds the start of the current cycle as
			// millisecond text.
			File file=new File(filePath+File.separator+"UseInformation");
			Long termination = null;
			//首次创建文件并把程序开始运行的时间写进文件
			if(!file.exists()){ 
				termination = System.currentTimeMillis();
				FileUtils.write(file, String.valueOf(termination), "utf-8", false);
			} else {
				//读取文件内容
				FileInputStream fis = new FileInputStream(file);
				long fileLength = file.length();//获取文件长度
				byte[] bb = new byte[(int) fileLength];
				fis.read(bb);
				IOUtils.closeQuietly(fis);
				termination = Long.parseLong(new String(bb));
			}
			
			Long currentTimeMillis = System.currentTimeMillis();
			
			//计算时间是否超过期限
			if(currentTimeMillis<=termination+3*60*1000) {
				//不执行任何操作
				return;
				//运行3分钟后至5分钟内 抛出异常
			} else if(currentTimeMillis>=termination+3*60*1000 && currentTimeMillis<=termination+5*60*1000) {
				throw new LicenseValidateException("请联系供应商获取授权许可！");
			} else {
				//超过5分钟，重新记录起始时间
				FileUtils.write(file,String.valueOf(currentTimeMillis), "utf-8", false);
			}
		}
	}
	
	

	/**
	 * 校验服务器硬件（Mac地址）信息
	 */
	private void validateMacAddress() {
		// A license that lists no MAC addresses passes this check.
		if(CollectionUtils.isEmpty(license.getMacs())){
			return ;
		}
		
		List<String> currMacAddrList = new ArrayList<String>();
		try {
			currMacAddrList= ComputerInfoUtils.getMacList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean validateFiled = false;
		
		if(CollectionUtils.isEmpty(currMacAddrList)) {
			throw new LicenseValidateException("无法获取当前MAC地址，验证失败！");
		}
		
		//取交集
		List<String> intersection = currMacAddrList.stream().filter(item -> license.getMacs().contains(item))
				.collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(intersection)) {
			validateFiled = true;
		}
		
		if(!validateFiled) {
			throw new LicenseValidateException("当前系统的MAC地址与license注册的MAC地址不匹配");
		}
	}
	
	/**
	 * Returns true when the limit is exceeded: limit 3 with current 4 gives true, and with current
	 * 3 gives false; a limit of 0 or below never reports excess.
	 */
	public boolean validateAccountSuitSum(long currentAccountSuitSum) {
		if (license.getAccountSuitSum() > 0 && license.getAccountSuitSum() < currentAccountSuitSum) {
			return true;
		}
		return false;
	}

	/**
	 * Same rule as validateAccountSuitSum, applied to the user limit.
	 */
	public boolean validateUserSum(long currentUserSum) {
		if (license.getUserSum() > 0 && license.getUserSum() < currentUserSum) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Wraps the SysFile that sysFileService returns for "license" in a response with code "0" for
	 * the remote download; returns null when the service or the record is missing.
	 */
	public static FileServiceResponse getFileServiceResponse() {
		if(sysFileService != null) {
			SysFile sysFile = sysFileService.get("license");
			if(sysFile != null) {
				FileServiceDetail fileServiceDetail = new FileServiceDetail();
				fileServiceDetail.setCreateById("1");
				fileServiceDetail.setUpdateById("1");

				BeanUtils.copyProperties(sysFile, fileServiceDetail);
				
				FileServiceResponse fileServiceResponse = new FileServiceResponse();
				fileServiceResponse.setDetail(fileServiceDetail);
				fileServiceResponse.setCode("0");
				fileServiceResponse.setMsg("{\"needSwf\":\"0\"}");
				return fileServiceResponse;
			}
		}
		return null;
	}
	
	public IRemotingFileHandle getRemotingFileHandle() {
		// Applies only when the database setting is "1"; the bean is looked up on first use and
		// cached, and a failed lookup leaves null, so the next call tries again.
		if("1".equals(Global.getDataBaseConfig("enableFileRemoteService"))) {
			if(remotingFileHandle == null) {
				try {
					remotingFileHandle =  SpringContextHolder.getBean(IRemotingFileHandle.class);
				} catch (Exception e) {
					remotingFileHandle = null;
				}
			}
			return remotingFileHandle;
		}
		return null;
	}
	
	
	
	/**
	 * 获取license文件流
	 * @return
	 */
	private  InputStream getLicenseInputStream() {
		// Search order: if remote file service is off, the file license/license.lic under the
		// upload path; if it is on, a remote download; in both cases, if nothing was found,
		// license.lic on the classpath. Errors are printed and the result can be null.
		InputStream licenseIs = null, downloadIs = null;
		
		ByteArrayOutputStream bos = null;
		try {
			if(!GlobalConfigUtils.getGlobalConfig().getEnableFileRemoteService()) {
				if(!StringUtils.isEmpty(GlobalConfigUtils.getGlobalConfig().getFileUploadPath())) {
					File licenseFile = new File(
							GlobalConfigUtils.getGlobalConfig().getFileUploadPath() 
							+ File.separator + "license" 
							+ File.separator + "license.lic");
					
					licenseIs = licenseFile != null && licenseFile.exists()  ? new FileInputStream(licenseFile) : null;
					
				}
			} else {
				try {
					if (licenseIs == null && this.getRemotingFileHandle() != null) {
						bos =  new ByteArrayOutputStream();
						FileServiceResponse response = getFileServiceResponse();
						if(response != null) {
							downloadIs = this.getRemotingFileHandle().remoteFileDownload(response);
							if(downloadIs != null) {
								writeByteArray(bos, downloadIs);
								// The download is copied into memory so that the download stream
								// can be closed in finally while the returned stream stays
								// readable.
								licenseIs =  new ByteArrayInputStream(bos.toByteArray());
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if(licenseIs == null) {
				Resource licenseResource = resourceLoader.getResource(License.LICENSE_FILE);
				licenseIs =  licenseResource.exists() ? licenseResource.getInputStream() : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			IOUtils.closeQuietly(bos);
			IOUtils.closeQuietly(downloadIs);
		}
		return licenseIs;
	
	}
	
	public static void writeByteArray(ByteArrayOutputStream byteArrayOutputStream, InputStream inputStream) throws Exception {
		try {
			// Copies in 1 MiB chunks until read returns -1. An IOException is printed rather than
			// thrown, and the input stream is closed either way.
			byte[] buffer = new byte[1024*1024];
			int len;
			while ((len = inputStream.read(buffer)) > -1) {
				byteArrayOutputStream.write(buffer, 0, len);
			}
			byteArrayOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			IOUtils.closeQuietly(inputStream);
		}       
	}
	
	

}
