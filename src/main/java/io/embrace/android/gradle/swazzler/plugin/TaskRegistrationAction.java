package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.BuildSwazzlerConfigurationTask;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;
import org.jetbrains.annotations.NotNull;

final class
TaskRegistrationAction
<Variant extends ApplicationVariant, AndroidExtension extends AppExtension> implements Action<Variant>
{
    private static final String TOOL_R8 = "R8";
    private static final String TOOL_PROGUARD = "Proguard";
    /**
     * Pattern arguments are tool then variant, e.g. Proguard and Release give
     * "transformClassesAndResourcesWithProguardForRelease".
     */
    private static final String OBFUSCATION_TASK_PRE_36 = "transformClassesAndResourcesWith%sFor%s";
    /**
     * Argument order is reversed from the pre-3.6 pattern, variant then tool, e.g. Release and R8
     * give "minifyReleaseWithR8".
     */
    private static final String OBFUSCATION_TASK_36 = "minify%sWith%s";

    private static final Logger logger = Logger.newLogger( TaskRegistrationAction.class );


    private final Context context;
    private final AndroidExtension androidExtension;
    /**
     * Cached from context.getProject() so every register method looks up and wires tasks in the
     * same container.
     */
    private final TaskContainer projectTasks;


    TaskRegistrationAction( final Context context,

                            final AndroidExtension androidExtension )
    {
        // Validate.notNull throws a NullPointerException with the given message, so a bad argument
        // fails here rather than during task wiring.
        Validate.notNull( context, "Context is null." );
        Validate.notNull( androidExtension, "Android Extension is null." );

        this.context = context;
        this.androidExtension = androidExtension;
        this.projectTasks = context.getProject().getTasks();
    }


    @Override
    public void execute( @NotNull final Variant variant )
    {
        // Any exception from validation or registration is reported, then rethrown so the
        // configuration still fails.
        try {
            Validate.notNull( variant, "Variant is null." );

            // Build info is recorded before any task for the variant is created.
            context.registerBuildInfo( new BuildInfo( variant ));

            // Must come before registerResourceInjectionTask, which looks up the
            // "buildSwazzlerConfigurationFor<Variant>" task by name and fails with a TaskException
            // if it is not there.
            registerBuildSwazzlerConfigurationTask( variant );

            registerResourceInjectionTask( variant );

            registerDeobfuscationArtifactUploadTask( variant );

            registerSwazzlingRulesTask( variant );

            registerReactNativeBundleRetrieverTask( variant );

            // The NDK upload task is only considered when the Android extension declares a CMake
            // or ndk-build path.
            if ( hasNdk() ) {

                registerNdkUploadTask( variant );

            }

        } catch ( final Exception e ) {
            // Rethrowing the caught Exception compiles because the try body throws only unchecked
            // exceptions, so callers see the original exception unchanged.
            Sentry.newInstance(context).sendException(e);
            throw e;
        }
    }


    private void registerBuildSwazzlerConfigurationTask( final Variant variant )
    {
        try {
            final BuildSwazzlerConfigurationTask buildConfigurationTask =
                    GradleTask.createTaskForVariant(
                            context,
                            "buildSwazzlerConfigurationFor",
                            BuildSwazzlerConfigurationTask.class,
                            androidExtension,
                            variant
                    );

            // getByName throws UnknownTaskException when the task is absent, which the catch below
            // turns into a TaskException; e.g. variant "debug" gives "generateDebugBuildConfig".
            final Task generateBuildConfig = projectTasks.getByName( String.format( "generate%sBuildConfig", StringUtils.capitalize( variant.getName() ) ));
            // Makes the configuration task run before the variant's BuildConfig is generated.
            generateBuildConfig.dependsOn( buildConfigurationTask );

            // findByName returns null instead of throwing, so a missing unit test generator is not
            // an error; its presence only switches the configuration task into unit test mode.
            final Task testGeneratorTask = projectTasks.findByName( String.format( "generate%sUnitTestSources", StringUtils.capitalize( variant.getName() ) ));
            if ( testGeneratorTask != null ) {
                buildConfigurationTask.setUnitTestRun( true );
            }

            logger.debug( "Successfully registered Gradle task: " + buildConfigurationTask.getName() );
        }

        catch ( final UnknownTaskException e ) {
            throw new TaskException(
                    String.format(
                            "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                            "buildSwazzlerConfigurationFor",
                            variant.getName()
                    ),
                    e
            );
        }
    }


    private void registerSwazzlingRulesTask( final Variant variant )
    {


        // The three tasks are created before any name lookup, so if one of the getByName calls
        // below fails, the wiring done up to that point stays in place and only the rest is
        // skipped.
        try {
            final EmbraceProjectCleanTask projectCleanTask =
                    GradleTask.createTaskForVariant(
                            context,
                            "cleanEmbraceProjectFor",
                            EmbraceProjectCleanTask.class,
                            androidExtension,
                            variant
                    );

            final SwazzlingRulesCleanerTask rulesCleaner =
                    GradleTask.createTaskForVariant(
                            context,
                            "cleanEmbraceSwazzlingRulesFor",
                            SwazzlingRulesCleanerTask.class,
                            androidExtension,
                            variant
                    );

            final SwazzlingRulesGeneratorTask rulesGenerator =
                    GradleTask.createTaskForVariant(
                            context,
                            "generateEmbraceSwazzlingRulesFor",
                            SwazzlingRulesGeneratorTask.class,
                            androidExtension,
                            variant
                    );


            // project clean runs after "clean", then the rules cleaner and the swazzle transform follow
            projectCleanTask.finalizedBy( projectTasks.getByName( "preBuild" ));
            // With this dependency, running the project clean task also runs the project's "clean"
            // task first.
            projectCleanTask.dependsOn( projectTasks.getByName( "clean" ));
            projectCleanTask.finalizedBy( rulesCleaner );

            logger.debug( "Successfully registered Gradle task: " + projectCleanTask.getName() );


            // e.g. variant "release" gives "transformClassesWithSwazzleForRelease"; getByName
            // throws if no such transform task is registered.
            final String swazzleTaskName = String.format( "transformClassesWithSwazzleFor%s", StringUtils.capitalize( variant.getName() ));

            // Whenever the rules cleaner runs, the swazzle transform for the same variant runs
            // after it.
            rulesCleaner.finalizedBy( projectTasks.getByName( swazzleTaskName ));

            logger.debug( "Successfully registered Gradle task: " + rulesCleaner.getName() );


            // The generator depends on the project clean, the rules cleaner and the variant's
            // assemble task, so running it triggers a clean and a full assemble of the variant.
            rulesGenerator.dependsOn( projectCleanTask );
            rulesGenerator.dependsOn( rulesCleaner );
            rulesGenerator.dependsOn( projectTasks.getByName( String.format( "assemble%s", StringUtils.capitalize( variant.getName() ))));

            logger.debug( "Successfully registered Gradle task: " + rulesGenerator.getName() );
        }
        catch ( final UnknownTaskException e ) {
            // Unlike the other register methods, a missing task here is logged at info level and
            // the build continues.
            logger.info(
                    String.format(
                            "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                            "generateEmbraceSwazzlingRulesFor",
                            variant.getName()
                    )
            );
        }
    }


    private void registerResourceInjectionTask( final Variant variant )
    {
        try {
            final ResourceInjectionTask resourceInjectionTask =
                    GradleTask.createTaskForVariant(
                            context,
                            "injectEmbraceResources",
                            ResourceInjectionTask.class,
                            androidExtension,
                            variant
                    );

            // This lookup only checks that the build configuration task exists; a missing task
            // raises UnknownTaskException and so a TaskException.
            final Task preTask = projectTasks.getByName(
                    String.format(
                            "buildSwazzlerConfigurationFor%s",
                            StringUtils.capitalize( variant.getName() )
                    )
            );

            // Calling get() on the provider realizes the merge resources task now so the injection
            // task can be added as its dependency.
            variant.getMergeResourcesProvider().get().dependsOn( resourceInjectionTask );

            // mustRunAfter only orders the two tasks when both are scheduled; it does not make the
            // injection task pull in the configuration task.
            resourceInjectionTask.mustRunAfter( preTask );
        }
        catch ( final UnknownTaskException e ) {
            throw new TaskException(
                    String.format(
                            "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                            "injectEmbraceResources",
                            variant.getName()
                    ),
                    e
            );
        }
    }


    private void registerDeobfuscationArtifactUploadTask( final Variant variant )
    {
        boolean registeredTask = false;

        final DeobfuscationArtifactUploadTask deobfuscationArtifactUploadTask =
                GradleTask.createTaskForVariant(
                        context,
                        "deobfuscationArtifactUploadTask",
                        DeobfuscationArtifactUploadTask.class,
                        androidExtension,
                        variant
                );

        final String variantName = StringUtils.capitalize( variant.getName() );

        // Each candidate is looked up with findByName, so absent names give null rather than an
        // exception.
        Task proguardTaskPreAgp36 = projectTasks.findByName( String.format( OBFUSCATION_TASK_PRE_36, TOOL_PROGUARD, variantName ));
        Task proguardTask36 = projectTasks.findByName( String.format( OBFUSCATION_TASK_36, variantName, TOOL_PROGUARD ));
        Task r8TaskPreAgp36 = projectTasks.findByName( String.format( OBFUSCATION_TASK_PRE_36, TOOL_R8, variantName ));
        Task r8Task36 = projectTasks.findByName( String.format( OBFUSCATION_TASK_36, variantName, TOOL_R8 ));

        // Checked in a fixed order, Proguard before R8 and the older naming before the 3.6 naming;
        // only the first one found is wired, even if several exist.
        if ( proguardTaskPreAgp36 != null ) {

            registeredTask = registerTask( proguardTaskPreAgp36, deobfuscationArtifactUploadTask );

        } else if ( proguardTask36 != null ) {

            registeredTask = registerTask( proguardTask36, deobfuscationArtifactUploadTask );

        } else if ( r8TaskPreAgp36 != null ) {

            registeredTask = registerTask( r8TaskPreAgp36, deobfuscationArtifactUploadTask );

        } else if ( r8Task36 != null ) {

            registeredTask = registerTask( r8Task36, deobfuscationArtifactUploadTask );

        }

        if ( registeredTask ) {
            logger.debug(
                    String.format(
                            "Successfully registered Gradle task: {name=%s, variant=%s}.",
                            deobfuscationArtifactUploadTask.getName(),
                            variant.getName()
                    )
            );
        }
        else {
            logger.info(
                    String.format(
                            "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
                            "deobfuscationArtifactUploadTask",
                            variant.getName()
                    )
            );
        }
    }


    private boolean registerTask( final Task obfuscationTask, final Task embraceArtifactUploadTask )
    {
        embraceArtifactUploadTask.dependsOn( obfuscationTask );
        obfuscationTask.finalizedBy( embraceArtifactUploadTask );

        return true;
    }


    private void registerReactNativeBundleRetrieverTask( final Variant variant )
    {
        try {
            // The callback runs when a task is added to the container, and it acts only when the
            // added task is named "copy<Variant>BundledJs", e.g. "copyReleaseBundledJs".
            projectTasks.whenTaskAdded( task -> {
                if ( task.getName().equals( String.format( "copy%sBundledJs", StringUtils.capitalize( variant.getName() )))) {

                    final EmbraceRNSourcemapGeneratorTask embraceRnSourcemapGeneratorTask =
                            GradleTask.createTaskForVariant(
                                    context,
                                    "embraceRNSourcemapGeneratorFor",
                                    EmbraceRNSourcemapGeneratorTask.class,
                                    androidExtension,
                                    variant
                            );

                    // This lookup runs inside the callback after this method has returned, so an
                    // UnknownTaskException here is not caught by the catch below.
                    final Task packageTask = projectTasks.getByName( String.format( "package%s", StringUtils.capitalize( variant.getName() )));

                    // Packaging the variant then waits for the sourcemap generator to finish.
                    packageTask.dependsOn( embraceRnSourcemapGeneratorTask );

                    logger.debug(
                            String.format(
                                    "Successfully registered Gradle task: %s",
                                    embraceRnSourcemapGeneratorTask.getName()
                            )
                    );
                }
            });
        }
        catch ( final UnknownTaskException e ) {
            // This handler only covers exceptions raised while the callback is being registered.
            throw new TaskException(
                    String.format(
                            "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                            "embraceRNSourcemapGeneratorFor",
                            variant.getName()
                    ),
                    e
            );
        }
    }

    /**
     * Returns true when the extension declares a CMake path or, failing that, an ndk-build path;
     * it checks only that a path is set, not that the file is on disk.
     */
    private boolean hasNdk() { // NOSONAR
        if ( this.androidExtension.getExternalNativeBuild().getCmake() == null ) {
            logger.debug( "Cmake is null. NDK is not implemented." );
            return false;
        }

        // A CMake block with a null path does not end the search; control falls through to the
        // ndk-build check.
        final File cmakePath = this.androidExtension.getExternalNativeBuild().getCmake().getPath();
        if ( cmakePath != null ) {
            logger.debug( String.format( "NDK detected. Cmake file exists in path %s.", cmakePath.getPath() ) );
            return true;
        }

        logger.debug( "Cmake configuration doesn't exist. Searching for Native Build is started" );

        if ( this.androidExtension.getExternalNativeBuild().getNdkBuild() == null ) {
            logger.debug( "NdkBuild is null. NDK is not implemented." );
            return false;
        }

        // Reached only when CMake gives no path; a null ndk-build block or path means no native
        // build.
        final File ndkBuildPath = this.androidExtension.getExternalNativeBuild().getNdkBuild().getPath();
        if ( ndkBuildPath == null ) {
            logger.debug( "NdkBuild configuration exists but the file is null. NDK is not implemented." );
            return false;
        }


        logger.info( String.format( "NDK detected. NdkBuild file exists in path %s.", ndkBuildPath.getPath() ) );
        return true;
    }

    /**
     * Registers the NDK upload task when an external native build task exists for the variant.
     * It runs after the native build and before resources are merged.
     */
    private void registerNdkUploadTask( final Variant variant )
    {
        try {
            // findByName gives null when the variant has no external native build task, e.g. no
            // "externalNativeBuildRelease", and then no upload task is created and nothing is
            // logged.
            final Task externalNativeBuildTask = projectTasks.findByName( String.format( "externalNativeBuild%s", StringUtils.capitalize( variant.getName() ) ) );

            if ( externalNativeBuildTask != null ) {
                final NdkUploadTask ndkUploadTask =
                        GradleTask.createTaskForVariant(
                                context,
                                "ndkUploadTask",
                                NdkUploadTask.class,
                                androidExtension,
                                variant
                        );

                // mustRunAfter only orders the upload after the native build when both are
                // scheduled.
                ndkUploadTask.mustRunAfter( externalNativeBuildTask );
                // The dependency on merge resources is what schedules the NDK upload as part of a
                // normal variant build.
                variant.getMergeResourcesProvider().get().dependsOn( ndkUploadTask );
            }

        } catch ( final UnknownTaskException e ) {
            throw new TaskException(
                    String.format(
                            "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                            "ndkUploadTask",
                            variant.getName()
                    ),
                    e
            );
        }
    }

}
