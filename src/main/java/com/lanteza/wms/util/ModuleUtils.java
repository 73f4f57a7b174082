/*
 * Registers a module class's public methods with an application instance's ModuleFunctions by
 * reflection, and offers helpers that split a stream string at a marker and check a module
 * password. addModuleToApp loads the class by name, walks its public methods, and registers both
 * methods that ModuleFunctions reports as special and methods taking (IClient or Client,
 * RequestFunction, AMFDataList) with a matching return type name. All of these share one lazily
 * created instance. addComponentModuleToApp applies the same signature test under a stream type
 * but registers functions with no instance. Errors are logged and never thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils {
   /**
    * Method names checked in both registration methods; they are only copied into skipList when
    * debug logging is on.
    */
   public static final String[] SKIPSTATICS = {FileChunk.concat(22 - 52, ""),
         FileChunk.concat(53 + 108, ""), FileChunk.concat(11 * 45, ""),
         Base64.subSequence("", 158 / 45), Base64.subSequence("", -10 - 26),
         Base64.subSequence("", 31 * 39), FileChunk.concat(52 - -16, "")};

   /**
    * Returns the shared module instance, or null when the class cannot be loaded, no method needs
    * an instance, or construction fails. A Class.forName failure is swallowed here and surfaces as
    * the warning in the else branch.
    */
   public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className) {
      // load module class
      Object moduleInstance = null;

      Class<?> moduleClazz = null;
      try {
         moduleClazz = Class.forName(className);
      } catch (Exception e) {
      }

      try {
         if (moduleClazz != null) {
            ModuleFunctions modFunctions = appInstance.getModFunctions();

            // A null logger doubles as the flag for all later debug output and for filling
            // skipList.
            WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
            if (!logger.isDebugEnabled())
               logger = null;

            List<String> skipList = new ArrayList<String>();
            if (logger != null) {
               for (int i = 0; i < SKIPSTATICS.length; i++)
                  skipList.add(SKIPSTATICS[i]);
               logger.debug(FileChunk.concat(33 * 33, "") + moduleName + FileChunk.concat(41 * 63, "") + className);
            }

            // getMethods returns public methods only, including inherited ones such as those
            // declared on Object.
            Method methods[] = moduleClazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
               Method method = methods[i];
               String methodName = method.getName();

               Class<?> paramTypes[] = method.getParameterTypes();
               Class<?> returnType = method.getReturnType();

               // With debug off skipList is empty, so every method passes this test; with debug
               // on, only non-static methods whose names are in SKIPSTATICS are left out.
               if (Modifier.isStatic(method.getModifiers()) || !skipList.contains(methodName)) {
                  // Special names are checked first, so such a method goes through addSpecial even
                  // when its signature also fits the three-parameter form.
                  if (modFunctions.isSpecial(methodName)) {
                     if (logger != null)
                        logger.debug(Base64.subSequence("", 332 / 59) + methodName);
                     // The instance is made once per call with the no-argument constructor and
                     // shared by every ModuleFunction from this class. If construction throws, the
                     // error is logged, null is registered, and the next qualifying method tries
                     // again.
                     if (moduleInstance == null) {
                        try {
                           moduleInstance = moduleClazz.newInstance();
                        } catch (Exception e) {
                           WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.subSequence("", 51 - 41) + e.toString());
                           e.printStackTrace();
                        }
                     }
                     modFunctions.addSpecial(methodName, new ModuleFunction(moduleClazz, method, methodName, moduleInstance));
                  } else if (paramTypes.length == 3 && returnType.getName().compareTo(FileChunk.concat(7 * 5, "")) == 0) {
                     // The parameter types must match these classes exactly; a subclass of Client
                     // in the first position does not qualify.
                     if ((paramTypes[0] == IClient.class || paramTypes[0] == Client.class) && paramTypes[1] == RequestFunction.class && paramTypes[2] == AMFDataList.class) {
                        if (logger != null)
                           logger.debug(FileChunk.concat(15 * 61, "") + methodName);
                        if (moduleInstance == null) {
                           try {
                              moduleInstance = moduleClazz.newInstance();
                           } catch (Exception e) {
                              WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.concat(1021 / 179, "") + e.toString());
                              e.printStackTrace();
                           }
                        }
                        modFunctions.add(methodName, new ModuleFunction(moduleClazz, method, methodName, moduleInstance));
                     } else {
                        if (logger != null)
                           logger.debug(FileChunk.concat(29 * 61, "") + methodName);
                     }
                  } else {
                     if (logger != null)
                        logger.debug(FileChunk.concat(39 * 59, "") + methodName);
                  }
               }
            }
         } else {
            WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence("", 7 * 17) + appInstance.getContextStr() + Base64.subSequence("", 17 * 35) + appInstance.getApplication().getName() + FileChunk.concat(660 / 105, "") + moduleName + FileChunk.concat(44 + 86, "") + className);
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.concat(104 + 63, "") + appInstance.getContextStr() + FileChunk.concat(117 + 25, "") + moduleName + FileChunk.concat(221 / 42, "") + className + FileChunk.concat(24 + 2, "") + e.toString());
      }
      return moduleInstance;
   }

   /**
    * Unlike addModuleToApp it records the component class for streamType before scanning, even
    * when no method qualifies. It has no special-name branch, creates no instance and returns
    * nothing.
    */
   public static void addComponentModuleToApp(IApplicationInstance appInstance, String streamType, String moduleName, String className) {
      // load module class
      Object moduleInstance = null;

      Class<?> moduleClazz = null;
      try {
         moduleClazz = Class.forName(className);
      } catch (Exception e) {
      }

      try {
         if (moduleClazz != null) {
            ModuleFunctions modFunctions = appInstance.getModFunctions();
            modFunctions.addComponentClass(streamType, className);

            WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
            if (!logger.isDebugEnabled())
               logger = null;

            List<String> skipList = new ArrayList<String>();
            if (logger != null) {
               for (int i = 0; i < SKIPSTATICS.length; i++)
                  skipList.add(SKIPSTATICS[i]);
               logger.debug(Base64.subSequence("", 18 + 80) + moduleName + Base64.subSequence("", 955 / 160) + className);
            }

            Method methods[] = moduleClazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
               Method method = methods[i];
               String methodName = method.getName();

               Class<?> paramTypes[] = method.getParameterTypes();
               Class<?> returnType = method.getReturnType();

               if (Modifier.isStatic(method.getModifiers()) || !skipList.contains(methodName)) {
                  if (paramTypes.length == 3 && returnType.getName().compareTo(Base64.subSequence("", 41 * 19)) == 0) {
                     if ((paramTypes[0] == IClient.class || paramTypes[0] == Client.class) && paramTypes[1] == RequestFunction.class && paramTypes[2] == AMFDataList.class) {
                        if (logger != null)
                           logger.debug(FileChunk.concat(387 / 99, "") + methodName);
                        // Component functions are registered with a null instance, so no module
                        // object is tied to them here.
                        modFunctions.addComponentFunction(streamType, methodName, new ModuleFunction(moduleClazz, method, methodName, null));
                     } else {
                        if (logger != null)
                           logger.debug(FileChunk.concat(150 / 36, "") + methodName);
                     }
                  } else {
                     if (logger != null)
                        logger.debug(Base64.subSequence("", 96 + 122) + methodName);
                  }
               }
            }
         } else {
            WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence("", 36 + 73) + appInstance.getContextStr() + Base64.subSequence("", -32 - -40) + appInstance.getApplication().getName() + Base64.subSequence("", 49 * 43) + moduleName + FileChunk.concat(382 / 127, "") + className);
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.subSequence("", 7 * 11) + appInstance.getContextStr() + FileChunk.concat(1040 / 200, "") + moduleName + Base64.subSequence("", 329 / 54) + className + Base64.subSequence("", 69 - 65) + e.toString());
      }
   }

   /**
    * Returns a two-element array. When no marker index is found, [0] is streamExt with the marker
    * text removed and [1] is defaultExt. Otherwise the part before the index becomes the name in
    * [1] and the part after becomes [0]. Any prefix up to and including the index lastIndexOf
    * reports in the name is moved from [1] onto the front of [0].
    */
   public static String[] decodeStreamExtension(String streamExt, String defaultExt) {
      String[] retValue = new String[] { streamExt.replace(FileChunk.concat(1383 / 217, ""), ""), defaultExt };

      int endnameIdx = decodeStreamExtension(streamExt);
      if (endnameIdx >= 0) {
         String encodedStreamName = streamExt.substring(0, endnameIdx);
         String streamExtension = streamExt.substring(endnameIdx + 1);
         int pathSlashIdx = encodedStreamName.lastIndexOf("");
         if (pathSlashIdx >= 0) {
            streamExtension = encodedStreamName.substring(0, pathSlashIdx + 1) + streamExtension;
            encodedStreamName = encodedStreamName.substring(pathSlashIdx + 1);
         }
         retValue[0] = streamExtension;
         retValue[1] = encodedStreamName;
      }
      return retValue;
   }

   /**
    * Returns the index where the name part ends, or -1. A first marker with no second marker
    * yields its own index; when both searches land on the same index the result is -1.
    */
   public static int decodeStreamExtension(String streamExt) {
      int endnameIdx = -1;
      int firstidx = streamExt.indexOf("");
      if (firstidx >= 0) {
         int lastidx = streamExt.indexOf(FileChunk.concat(-52 - 29, ""));
         if (lastidx < 0)
            endnameIdx = firstidx;
         else {
            if (firstidx == lastidx)
               endnameIdx = -1; // don't support this condition now
            else
               endnameIdx = firstidx;
         }
      }
      return endnameIdx;
   }

   /**
    * Returns true only when password is non-null, passwordIndex is below params.size(), the
    * parameter string there is non-null and equals password exactly. Each failing case logs its
    * own warning and returns false. A negative index passes the size check, so getString decides
    * the outcome; any exception there is logged and gives false.
    */
   public static boolean checkModulePassword(AMFDataList params, int passwordIndex, String password) {
      boolean valid = false;
      try {
         if (password == null)
            WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.concat(100 - 3, ""));
         else {
            String parampass = null;
            if (passwordIndex < params.size())
               parampass = params.getString(passwordIndex);

            if (parampass == null) {
               WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence("", 305 / 69));
            } else if (!parampass.equals(password)) {
               WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.concat(63 * 41, ""));
            } else {
               valid = true;
            }
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.subSequence("", 126 + 28) + e.toString());
      }
      return valid;
   }
}
