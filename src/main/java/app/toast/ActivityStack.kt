/*
 * Keeps one lazily created process-wide stack of activities that callers push and remove, and
 * finishes them by top position, by class or all at once. push, getStack and finishUntil create
 * the stack on first use, while size, remove, topActivity and finishActivity(Class) treat a
 * missing stack as empty. Most finishing methods call finish() without taking the activity off the
 * stack, so entries leave it only through remove. finishUntil is the exception: it pops each
 * activity it finishes.
 */
package app.toast

import android.app.Activity
import android.os.Process
import java.util.Stack
import kotlin.system.exitProcess

object ActivityStack
{
    private var stack: Stack<Activity>? = null
    /**
     * 添加Activity到堆栈
     */
    @JvmStatic
    fun push(activity: Activity)
    {
     if (stack == null) stack = Stack()
     stack!!.add(activity)
    }

    @JvmStatic
    fun getStack(): Stack<Activity>
    {
        if (stack == null)
        {
            stack = Stack()
            return stack!!
        }
        return stack!!
    }

    /**
     * 返回堆栈中Activity个数
     */
    @JvmStatic
    val size: Int
        get() = if (stack != null) stack!!.size else 0

    /**
     * 从堆栈移除Activity
     */
    @JvmStatic
    fun remove(activity: Activity)
    {
        if (stack != null)
        {
            stack!!.remove(activity)
        }
    }

    // 获取当前Activity（堆栈中最后一个压入的）
    @JvmStatic
    val topActivity: Activity?
        get() = if (stack != null) stack!!.lastOrNull() else null

    // 结束当前Activity（堆栈中最后一个压入的）
    @JvmStatic
    fun finishTopActivity()
    {
        val activity = if (stack != null) stack!!.lastOrNull() else null
        finishActivity(activity)
    }

    // 结束所有Activity

    @JvmStatic
    fun finishAllActivities()
    {
        // Size is read once before the loop, and finishActivity never removes entries, so the
        // indices stay within the stack.
        val size=getStack().size
        for(i in 0 until size)
        {
            if (getStack()[i] != null)
                finishActivity(getStack()[i])
        }
    }

    /**
     * 结束Activity
     */
    private fun finishActivity(activity: Activity?)
    {
        activity?.finish()
    }

    // 结束指定类名的Activity
    @JvmStatic
    fun finishActivity(aClass: Class<*>)
    {
        if (stack == null) return
        for (activity in stack!!)
        {
            // Classes are compared exactly, so a subclass instance does not match. Because Stack
            // iterates from the oldest entry, break finishes only the oldest match.
            if (activity.javaClass == aClass)
            {
                finishActivity(activity)
                break
            }
        }
    }

    @JvmStatic
    fun exitApp()
    {
        finishAllActivities()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    // 若堆栈中有指定类的Activity，则依次结束栈顶的Activity，直到它位于栈顶
    @JvmStatic
    fun finishUntil(aClass: Class<*>): Boolean
    {
        if (stack == null) stack = Stack()
        var find = false
        // First confirms the class is present, so the popping loop below always reaches a match
        // and ends.
        for (v in stack!!)
        {
            if (v.javaClass == aClass)
            {
                find = true
                break
            }
        }
        if (find)
        {
            // Example: with stack [A, B, C], finishUntil(A) pops and finishes C, then B, then
            // stops with A on top and returns true. If A is absent, nothing is finished and the
            // result is false.
            var popping = true
            while (popping)
            {
                if (stack!!.lastElement().javaClass == aClass)
                {
                    popping = false
                } else
                {
                    val activity = stack!!.pop()
                    activity.finish()
                }
            }
        }
        return find
    }
}
