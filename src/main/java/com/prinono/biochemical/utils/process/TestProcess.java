/*
 * Runs a timed multi-step measurement by sending serial commands to the instrument and reporting
 * progress through a TestProcessCall. startOperatingMotor launches the preparation sequence on a
 * new thread: fit the tip, open every hole, take a first reading per step, move the turntable and
 * aspirate the sample. It then waits for the static currentTime to reach 240 before calling
 * startProcess. startProcess enqueues one dispensing task per step, and each of those tasks
 * schedules main-test, collection and optional R2 timers. Timers only enqueue work, so a single
 * consumer thread runs every hardware command in priority order. shutdown sets the shared static
 * flag, cancels the timers, clears the queue and stops both executors.
 */
package com.prinono.biochemical.utils.process;

import android.util.Log;

import com.alibaba.fastjson2.JSONArray;
import com.prinono.biochemical.utils.SharedData;
import com.prinono.biochemical.utils.serialPort.SerialPortUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TestProcess {
    private static final int PRIORITY_TEST = 1;   // 测试任务 - 最高优先级
    /**
     * The queue takes the smallest value first, so R2 dispensing runs after collection (2) and
     * before normal dispensing (4), whatever the declaration order suggests.
     */
    private static final int PRIORITY_R2 = 3;  // R2任务
    private static final int PRIORITY_COLLECTION = 2;  // 采集任务
    private static final int PRIORITY_NORMAL = 4; // 普通任务 - 最低优先级
    private final String TAG = "TestProcess";
    /**
     * Static, so a shutdown on one instance stops every instance; it is volatile because the motor
     * thread, the timer threads and the consumer thread all read it.
     */
    public static volatile boolean isShutdown = false;
    private final ExecutorService executor;
    private final ScheduledExecutorService timerExecutor;
    private final PriorityBlockingQueue<PriorityTask> operationQueue;
    /**
     * Set by the consumer while a task runs; shutdown polls it to wait for an in-flight hardware
     * command.
     */
    private volatile boolean isOperating = false;
    /**
     * Every scheduling method locks this list while it creates and records a future, so shutdown's
     * cancel-and-clear cannot interleave with a new schedule.
     */
    private final List<ScheduledFuture<?>> pendingTimers = new ArrayList<>();

    private boolean isLiquidAbsorption = false;

    /**
     * Gives tasks of equal priority a strictly increasing tie-breaker, so they run first-in,
     * first-out.
     */
    private final AtomicInteger taskSequence = new AtomicInteger();

    private TestProcessCall call;
    /**
     * Holds each hole number once, as a byte, even when steps share cups; HashSet iteration does
     * not follow insertion order.
     */
    private Set<Byte> holeSet = new HashSet<>();

    public int currentStepIndex = 0;
    private List<Map<String, Object>> steps;

    /**
     * Holds one array per step, appended by the dispensing tasks; get(index) matches step index
     * because those tasks share one priority and were enqueued in step order.
     */
    private List<JSONArray> collectionTimeList;

    private Map<Integer, StepExecutionState> stepStates = new ConcurrentHashMap<>();

    /**
     * Seconds from processStartTime at which each step's liquid was dispensed; it is the zero
     * point for that step's recorded collection times.
     */
    private long[] startTestTime;
    private int gatherMode;
    private long processStartTime;

    public static long currentTime;

    /**
     * data must hold a "tests" list and an Integer "gatherMode", and each step needs Integer "cup"
     * and "clean" entries (also inside "r2" when present); otherwise the casts throw.
     */
    public TestProcess(Map<String, Object> data, TestProcessCall testProcessCall) {
        steps = (List<Map<String, Object>>) data.get("tests");
        gatherMode = (int) data.get("gatherMode");
        startTestTime = new long[steps.size()];
        isLiquidAbsorption = false;
        for (Map<String, Object> step : steps) {
            holeSet.add(((Integer) step.get("cup")).byteValue());
            holeSet.add(((Integer) step.get("clean")).byteValue());
            if (step.containsKey("r2")) {
                Map<String, Object> r2Step = (Map<String, Object>) step.get("r2");
                holeSet.add(((Integer) r2Step.get("cup")).byteValue());
                holeSet.add(((Integer) r2Step.get("clean")).byteValue());
            }
        }
        // Hole 2 is always opened, in addition to the step cups and clean positions.
        holeSet.add((byte) 2);
        this.executor = Executors.newSingleThreadExecutor();
        // Timer callbacks only enqueue a task, so they finish quickly and the real work is
        // serialized on the single executor.
        this.timerExecutor = Executors.newScheduledThreadPool(50);
        this.call = testProcessCall;
        // Orders by priority ascending, then by sequence; for example, a test task (1, seq 9) runs
        // before a collection task (2, seq 5).
        this.operationQueue = new PriorityBlockingQueue<>(100,
                Comparator.comparingInt(PriorityTask::getPriority)
                        .thenComparingInt(PriorityTask::getSequence)
        );
        // The capacity is only a sizing hint; the list starts empty and grows as steps are
        // dispensed.
        collectionTimeList = new ArrayList<>(steps.size());
    }

    public boolean isLiquidAbsorption() {
        return isLiquidAbsorption;
    }

    /**
     * A separate thread is needed because operatingMotor blocks with sleeps until currentTime
     * reaches 240.
     */
    public void startOperatingMotor(Map<String, Object> data) {
        new Thread(() -> operatingMotor(data)).start();
    }

    private void startProcess() {
        if (isShutdown) return;

        // 记录流程开始时间
        processStartTime = System.currentTimeMillis();

        // 初始化所有步骤的状态
        for (int i = 0; i < steps.size(); i++) {
            // States must exist before any timer runs, because the gather and main-timer code call
            // stepStates.get(index) without a null check.
            stepStates.put(i, new StepExecutionState(steps.get(i)));
        }

        // 启动任务处理线程
        executor.execute(this::processTasks);

        // 遍历所有步骤，安排任务执行
        for (int i = 0; i < steps.size(); i++) {
            Map<String, Object> step = steps.get(i);
            final int stepIndex = i;
            submitStep(stepIndex, step, "步骤-" + step.get("name"));
        }
    }

    /**
     * 流程任务提交
     */
    private void submitStep(int index, Map<String, Object> step, String stepName) {
        // Steps in the task: aspirate, dispense and shake into the step cup, notify, start the
        // timers, then clean the tip; the timers count from the dispense, not from the cleaning.
        addNormalTask(() -> {
            if (isShutdown) return;
            SerialPortUtil.aspiration(1, (int) step.get("param"));
            if (isShutdown) return;
            SerialPortUtil.spittingFluidAndShakeWell((int) step.get("cup"));
            call.spittingFluid((int) step.get("cup"));
            JSONArray array = new JSONArray();
            // Must be added before any timer for this step fires, since collection and test tasks
            // read collectionTimeList.get(index).
            collectionTimeList.add(array);
            if (this.gatherMode == 0) {// 轮询模式
                if (isShutdown) return;
                Log.i(TAG, step.get("name") + "第一次采集吸光度");
                currentStepIndex = index;
                // Whole seconds; for example, dispensing 95 s after the process start stores 95.
                startTestTime[index] = (System.currentTimeMillis() - processStartTime) / 1000;
                startMainTimer(index, (int) step.get("timer"));
                // In polling mode the periodic collection starts with zero delay, so the first
                // reading is queued immediately.
                startPeriodGatherTask(index, (int) step.get("gatherSpe"));
                if (step.containsKey("r2")) {
                    startR2Timer(index, (Map<String, Object>) step.get("r2"));
                }

            } else {// 按算法选择采集方式
                if (isShutdown) return;
                currentStepIndex = index;
                startTestTime[index] = (System.currentTimeMillis() - processStartTime) / 1000;
                startMainTimer(index, (int) step.get("timer"));
                // Value 1 schedules one reading at gatherTime, value 2 schedules periodic
                // readings, and any other value leaves only the main test timer.
                int algorithm = (int) step.get("algorithm");
                if (algorithm == 1) {// 根据方法启动测试任务
                    startGatherTask(index, (int) step.get("gatherTime"));
                } else if (algorithm == 2) {
                    startPeriodGatherTask(index, (int) step.get("gatherSpe"));
                }
                if (step.containsKey("r2")) {
                    startR2Timer(index, (Map<String, Object>) step.get("r2"));
                }
            }

            if (isShutdown) return;
            SerialPortUtil.cleanTip((int) step.get("clean"));
            Log.i(TAG, "加样结束====>" + currentTime);

        }, stepName, "加样流程步骤");
    }

    private void startPeriodGatherTask(int index, int period) {
        if (isShutdown) return;

        Map<String, Object> step = steps.get(index);
        String stepName = (String) step.get("name");
        String taskName = stepName + "采集任务";
        // For example, with gatherTime 30 and period 10, readings are queued at 30, 40 and 50 s
        // after dispensing, until the main timer cancels them.
        int delay = ((int) step.get("gatherTime"));
        if (this.gatherMode == 0) {
            delay = 0;
        }
        StepExecutionState state = stepStates.get(index);

        synchronized (pendingTimers) {
            // Replaces any earlier periodic future, so a step has at most one periodic collection.
            if (state.gatherTaskFuture != null) {
                state.gatherTaskFuture.cancel(false);
            }
            // If the consumer is busy, the ticks pile up as separate queued tasks;
            // scheduleAtFixedRate does not coalesce them.
            ScheduledFuture<?> future = timerExecutor.scheduleAtFixedRate(() ->
                    addPriorityTask(PRIORITY_COLLECTION, () -> {
                        currentStepIndex = index;
                        Log.i(TAG, "采集" + stepName + "吸光度任务触发: " + currentTime);
                        // 获取下位机id
                        int id = (int) step.get("cup");
                        // 获取主透镜
                        int main = (int) step.get("mainLight");
                        // 获取副透镜
                        int sub = (int) step.get("secondaryLight");
                        // 记录采集时间
                        long collectionTime = (System.currentTimeMillis() - processStartTime) / 1000;
                        // Seconds since this step's dispense; for example, collectionTime 130 with
                        // startTestTime 95 records 35.
                        long recordTime = collectionTime - startTestTime[index];
                        collectionTimeList.get(index).add(recordTime);
                        // The callback gets the live array, including the new time, before the
                        // hardware reading is issued.
                        call.collectionComplet(collectionTimeList.get(index), index);

                        // A negative secondaryLight selects a single-lens reading; otherwise both
                        // lens indexes are sent and published in SharedData.
                        if (sub >= 0) {
                            SerialPortUtil.gatherMultiLens(id, main, sub);
                            SharedData.mainUnderLensIndex = main;
                            SharedData.subUnderLensIndex = sub;
                        } else {
                            SerialPortUtil.gather(id, (byte) main);
                        }
                        Log.i(TAG, "采集吸光度任务结束: " + currentTime);
                        Log.i(TAG, "当前采集下标: " + index);


                    }, taskName, "周期采集任务"),
                    delay, period, TimeUnit.SECONDS);

            pendingTimers.add(future);
            state.gatherTaskFuture = future; // 保存周期采集任务引用
        }
    }

    private void startGatherTask(int index, int gatherTime) {
        if (isShutdown) return;

        Map<String, Object> step = steps.get(index);

        synchronized (pendingTimers) {
            String taskName = steps.get(index).get("name") + "采集";
            // One-shot, gatherTime seconds after dispensing; the future is only tracked in
            // pendingTimers, not in the step state.
            ScheduledFuture<?> future = timerExecutor.schedule(() -> {
                        addPriorityTask(PRIORITY_COLLECTION, () -> {
                            currentStepIndex = index;
                            Log.i(TAG, step.get("name") + "开始采集: " + currentTime);
                            // 获取下位机id
                            int id = (int) step.get("cup");
                            // 获取主透镜
                            int main = (int) step.get("mainLight");
                            // 获取副透镜
                            int sub = (int) step.get("secondaryLight");
                            // 记录采集时间
                            long collectionTime = (System.currentTimeMillis() - processStartTime) / 1000;
                            long recordTime = collectionTime - startTestTime[index];
                            collectionTimeList.get(index).add(recordTime);
                            call.collectionComplet(collectionTimeList.get(index), index);
                            if (sub >= 0) {
                                SerialPortUtil.gatherMultiLens(id, main, sub);
                                SharedData.mainUnderLensIndex = main;
                                SharedData.subUnderLensIndex = sub;
                            } else {
                                SerialPortUtil.gather(id, (byte) main);
                            }
                            Log.i(TAG, step.get("name") + "根据算法采集: " + currentTime);
                            Log.i(TAG, "当前采集下标: " + index);
                        }, taskName, "采集任务");
                    },
                    gatherTime, TimeUnit.SECONDS);

            pendingTimers.add(future);
        }
    }

    private void startMainTimer(int index, int timer) {
        if (isShutdown) return;
        synchronized (pendingTimers) {
            String taskName = steps.get(index).get("name") + "-主定时器";
            // Fires timer seconds after dispensing and stops further periodic ticks first;
            // collection tasks already queued still run, but after this test task because of its
            // higher priority.
            ScheduledFuture<?> future = timerExecutor.schedule(() -> {
                StepExecutionState state = stepStates.get(index);
                if (state.gatherTaskFuture != null) {
                    state.gatherTaskFuture.cancel(false);
                    Log.i(TAG, "已停止" + steps.get(index).get("name") + "的采集任务");
                    state.gatherTaskFuture = null;
                }
                // Records the final time and takes the reading; then testSuccess is reported from
                // the consumer thread.
                addPriorityTask(PRIORITY_TEST, () -> {
                    currentStepIndex = index;
                    Map<String, Object> step = steps.get(index);
                    Log.i(TAG, step.get("name") + "开始测试: " + currentTime);
                    // 获取下位机id
                    int id = (int) step.get("cup");
                    // 获取主透镜
                    int main = (int) step.get("mainLight");
                    // 获取副透镜
                    int sub = (int) step.get("secondaryLight");
                    // 记录采集时间
                    long collectionTime = (System.currentTimeMillis() - processStartTime) / 1000;
                    long recordTime = collectionTime - startTestTime[index];
                    collectionTimeList.get(index).add(recordTime);
                    call.collectionComplet(collectionTimeList.get(index), index);
                    if (sub >= 0) {
                        SerialPortUtil.gatherMultiLens(id, main, sub);
                        SharedData.mainUnderLensIndex = main;
                        SharedData.subUnderLensIndex = sub;
                    } else {
                        SerialPortUtil.gather(id, (byte) main);
                    }
                    try {
                        // Holds the consumer for one second after the reading before reporting
                        // success and starting the next task.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, step.get("name") + "测试结束: " + currentTime);
                    Log.i(TAG, "当前采集下标: " + index);
                    call.testSuccess(index);

                }, taskName, "测试任务");
            }, timer, TimeUnit.SECONDS);

            pendingTimers.add(future);
        }
    }

    /**
     * Here step is the "r2" sub-map, whose timer is counted from the main step's dispense.
     */
    private void startR2Timer(int index, Map<String, Object> step) {
        String taskName = steps.get(index).get("name") + "-R2定时器";
        if (isShutdown) return;
        int timer = (int) step.get("timer");

        synchronized (pendingTimers) {
            ScheduledFuture<?> future = timerExecutor.schedule(() -> {
                        addPriorityTask(PRIORITY_R2, () -> {
                            if (isShutdown) return;
                            // Aspirates from the R2 cup, dispenses into the main step's cup, then
                            // cleans at the R2 clean position.
                            SerialPortUtil.aspiration((int) step.get("cup"), (int) step.get("param"));
                            if (isShutdown) return;
                            SerialPortUtil.spittingFluidAndShakeWell((int) steps.get(index).get("cup"));
                            if (isShutdown) return;
                            SerialPortUtil.cleanTip((int) step.get("clean"));
                            Log.i(TAG, "吸吐R2结束====>" + currentTime);
                        }, taskName, "R2任务");
                    },
                    timer, TimeUnit.SECONDS);

            pendingTimers.add(future);
        }
    }

    // 优先级任务封装
    private static class PriorityTask {
        /**
         * Lower values run first; see the queue comparator in the constructor.
         */
        private final int priority;
        private final int sequence;
        private final Runnable task;
        private final String taskName;
        private final String source;

        public PriorityTask(int priority, int sequence, Runnable task, String taskName, String source) {
            this.priority = priority;
            this.sequence = sequence;
            this.task = task;
            this.taskName = taskName;
            this.source = source;
        }

        public int getPriority() {
            return priority;
        }

        public int getSequence() {
            return sequence;
        }

        public Runnable getTask() {
            return task;
        }

        @Override
        public String toString() {
            return String.format("Task[%s, 优先级:%d, 序号:%d, 来源:%s]",
                    taskName, priority, sequence, source);
        }
    }

    // 添加普通优先级任务
    private void addNormalTask(Runnable task, String taskName, String source) {
        addPriorityTask(PRIORITY_NORMAL, task, taskName, source);
    }

    // 添加带优先级的任务
    private void addPriorityTask(int priority, Runnable task, String taskName, String source) {
        // After shutdown, new tasks are dropped silently, including ticks from timers that have
        // not yet been cancelled.
        if (isShutdown) return;

        PriorityTask priorityTask = new PriorityTask(
                priority,
                taskSequence.incrementAndGet(),
                task,
                taskName,
                source
        );

        operationQueue.put(priorityTask);
    }

    // 带锁保护的任务处理器
    private void processTasks() {
        while (!isShutdown && !Thread.currentThread().isInterrupted()) {
            try {
                // Blocks until a task is available; shutdownNow interrupts this wait and ends the
                // loop through the catch.
                PriorityTask task = operationQueue.take();
                Log.i(TAG, "开始执行任务: " + task);
                synchronized (this) {
                    isOperating = true;
                    try {
                        task.getTask().run();
                    } finally {
                        isOperating = false;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Order matters: stop new timers, drop queued tasks, interrupt the consumer, wait for the
     * current command, then stop the timer pool.
     */
    public void shutdown() {
        if (isShutdown) return;
        isShutdown = true;

        synchronized (pendingTimers) {
            // A false argument lets a timer callback already running finish its enqueue, which
            // addPriorityTask then ignores because isShutdown is already true.
            pendingTimers.forEach(future -> future.cancel(false));
            pendingTimers.clear();
        }

        // 遍历所有步骤状态，取消其周期采集任务
        for (StepExecutionState state : stepStates.values()) {
            if (state.gatherTaskFuture != null && !state.gatherTaskFuture.isCancelled()) {
                // Periodic collection futures are cancelled again with interruption, in case a
                // state still holds one.
                state.gatherTaskFuture.cancel(true);
            }
        }

        // 清空任务队列
        operationQueue.clear();

        // Interrupts the consumer blocked in take() or sleeping inside a test task.
        executor.shutdownNow();

        // Polls every 100 ms until the running task clears isOperating.
        while (isOperating) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        timerExecutor.shutdownNow();

        try {
            if (!timerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                timerExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            timerExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // The queue and the other fields are not rebuilt, and isShutdown stays true, so the
        // instance cannot be restarted.
        stepStates.clear();
    }

    // 步骤执行状态类
    private static class StepExecutionState {
        /**
         * Volatile because the consumer thread sets it and a timer thread clears it.
         */
        volatile ScheduledFuture<?> gatherTaskFuture; // 周期采集任务引用
        final Map<String, Object> step;

        StepExecutionState(Map<String, Object> step) {
            this.step = step;
        }
    }

    // 操作电机
    private void operatingMotor(Map<String, Object> data) {
        Log.i(TAG, "套Tip头");
        if (isShutdown) return;
        SerialPortUtil.setTipHead();
        long startTime = System.currentTimeMillis();
        int holeCount = 0;
        Log.i(TAG, "开孔");
        for (Byte hole : holeSet) {
            if (isShutdown) return;
            // 孔位映射
            if (hole - 16 >= 0) {
                SerialPortUtil.hole(hole - 16);
            } else {
                SerialPortUtil.hole(hole + 29);
            }
            holeCount++;
            try {
                // Waits 500 ms between holes; an interrupt is logged and the loop continues.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        long endTime = System.currentTimeMillis();
        long durationSec = (endTime - startTime) / 1000;
        Log.i(TAG, "开孔总耗时=====>" + durationSec);
        Log.i(TAG, "总开孔=====>" + holeCount);

        // Takes one baseline reading per step, 300 ms apart, before any liquid is added.
        for (int i = 0; i < steps.size(); i++) {

            if (isShutdown) return;
            this.currentStepIndex = i;
            Map<String, Object> step = steps.get(i);
            // 获取下位机id
            int id = (int) step.get("cup");
            // 获取主透镜
            int main = (int) step.get("mainLight");
            // 获取副透镜
            int sub = (int) step.get("secondaryLight");
            if (sub >= 0) {
                SerialPortUtil.gatherMultiLens(id, main, sub);
                SharedData.mainUnderLensIndex = main;
                SharedData.subUnderLensIndex = sub;
            } else {
                SerialPortUtil.gather(id, (byte) main);
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        byte speed = 0;
        byte deceleration = 0;
        // This local array shadows the steps field for the rest of the method.
        byte[] steps = new byte[]{0, 0, 0, 44};
        SerialPortUtil.writeSpeed(SerialPortUtil.TURNTABLE_MOTOR_CONTROL_BOARD, (byte) 7, speed, deceleration, steps);
        Integer aspirateVolume = (Integer) data.get("sample");
        Integer groupingCount = 0;
        // For example, 250 gives m = 3, n = 50 and groupingCount = 100, while 80 gives m = 1, n = 80
        // and groupingCount = 0.
        Integer m = aspirateVolume / 100 + 1;
        Integer n = aspirateVolume % 100;
        // With a volume of 100 or more the aspiration is split into groups of 100.
        if (m > 1) {
            groupingCount = 100;
        }
        Log.i(TAG, "吸吐样本");
        SerialPortUtil.aspiration(m, 0, n, groupingCount);
        if (isShutdown) return;
        // Polls once per second; currentTime is not updated in this class, so the process waits on
        // an outside clock before startProcess runs.
        while (currentTime < 240) {
            try {
                Thread.sleep(1000);
                if (isShutdown) return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        startProcess();
    }

    /**
     * 测试结束
     */
    public void testEnd() {
        // Only resets the motors; the executors keep running until shutdown is called.
        Log.i(TAG, "测试结束");
        SerialPortUtil.allMotorReset();
    }
}
