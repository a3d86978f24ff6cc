/*
 * Runs every condition through one fixed pipeline: a cache lookup, the if and unless guards, the
 * subclass's evaluateImpl, and then a merge of the guard text into the main message and into each
 * per-field message. Subclasses implement evaluateImpl and usually build their result with
 * createResult. createResult lets a fixed description win over the generic one and drops all
 * messages when showMessageIf says the result should not be described. Finished results are cached
 * per application under the condition's name, but only when they carry a Lifetime. The guard
 * lists, the description and the multi-client flag are set after construction.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.ConditionResultCache;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleLocalizeableChain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base class for conditions supporting ifConditions and
 * unlessConditions
 */
public abstract class AbstractCondition implements Condition {

    /**
     * Also the cache key, so conditions with the same name share cached results within one
     * application.
     */
    private String name;
    /**
     * When this is non-null, createResult uses it in place of the generic description built by the
     * subclass.
     */
    protected LocalizeableObject fixedDescription;
    private List<Condition> ifConditions;
    private List<Condition> unlessConditions;
    /**
     * This is only passed on to evaluateImpl; each subclass applies the negation itself.
     */
    private boolean negate;

    /**
     * Only stored and returned here; nothing in this class changes its behaviour based on it.
     */
    private boolean multiClient;


    public AbstractCondition( String name, LocalizeableObject description, boolean negate ) {

        this.name = name;
        this.fixedDescription = description;
        this.negate = negate;
    }


    /**
     * Returns whether a result should carry a message. For example, NotTrue gives true for both
     * False and Undecided, and NotFalse gives true for both True and Undecided. Any If value not
     * listed, including null, gives false.
     */
    protected boolean willShowMessage( ConditionResult.Type result,
                                       ShowMessage.If showMessageIf ) {

        boolean describe = false;

        if ( showMessageIf == ShowMessage.If.Always ) {

            describe = true;
        } else if ( showMessageIf == ShowMessage.If.Never ) {

            describe = false;
        } else if ( showMessageIf == ShowMessage.If.True ) {

            describe = result == ConditionResult.Type.True;
        } else if ( showMessageIf == ShowMessage.If.False ) {

            describe = result == ConditionResult.Type.False;
        } else if ( showMessageIf == ShowMessage.If.NotTrue ) {

            describe = result != ConditionResult.Type.True;
        } else if ( showMessageIf == ShowMessage.If.NotFalse ) {

            describe = result != ConditionResult.Type.False;
        }

        return describe;
    }


    protected Set<String> getFieldsInvolved() {

        return null;
    }


   @Override
   public String getName() {

        return name;
    }


    /**
     * Passes a null lifetime, so results built through this overload are never put into the cache
     * by evaluate.
     */
    protected EvaluationResult createResult(
            ConditionResult.Type result,
            LocalizeableObject genericDescription,
            LocalizeableObject fixedDescription,
            Map<String, LocalizeableObject> fieldsInvolved,
            ShowMessage.If showMessageIf ) {

        return createResult( result, genericDescription, fixedDescription, fieldsInvolved, showMessageIf, null );
    }


    protected EvaluationResult createResult(
            ConditionResult.Type result,
            LocalizeableObject genericDescription,
            LocalizeableObject fixedDescription,
            Map<String, LocalizeableObject> fieldsInvolved,
            ShowMessage.If showMessageIf, Lifetime lifetime ) {

        // The fixed description replaces the generic one even when the subclass built a detailed
        // message.
        if ( fixedDescription != null ) {
            genericDescription = fixedDescription;
        }

        // This applies to the fixed description too: when no message is wanted, both the text and
        // the field map are dropped.
        if ( !willShowMessage( result, showMessageIf ) ) {
            // all or nothing
            genericDescription = null;
            fieldsInvolved = null;
        }

        return new EvaluationResult( result, genericDescription, fieldsInvolved, lifetime );
    }


    @Override
    public EvaluationResult evaluate( ConditionContext context, ShowMessage.If showMessageIf ) {

        Application application = context.getApplication();

        ConditionResultCache conditionResultCache = null; // stays null without an application

        if ( application != null ) {
            conditionResultCache = ConditionResultCache.getInstance( application );
            // A cached result is reused only if it already has a description, or if no message is
            // wanted for its result. For example, a cached False without a description is
            // evaluated again when the caller asks for If.False, so that the message can be built.
            EvaluationResult result = conditionResultCache.get( application, getName() );
            if ( result != null && ( result.getDescription() != null
                    || !willShowMessage( result.getResult(), showMessageIf ) ) ) {
                return result;
            }
        }

        // The guard step fills this chain in as an output parameter.
        LocalizeableChain ifUnlessMessage = SimpleLocalizeableChain.empty();
        EvaluationResult ifUnlessResult = evaluateIfUnless( context, ifUnlessMessage );
        // A non-null result means a guard decided the outcome as True. That result bypasses
        // evaluateImpl and is never cached.
        if ( ifUnlessResult != null ) {
            return ifUnlessResult;
        }

        // The subclass must return a non-null result, because its type is read straight away.
        EvaluationResult mainResult = evaluateImpl( context, negate, showMessageIf );
        ConditionResult.Type result = mainResult.getResult();

        LocalizeableChain totalMessage = SimpleLocalizeableChain.empty();

        if ( mainResult.getDescription() != null ) {
            totalMessage.append( mainResult.getDescription() );
        }

        // The guard text is put in front so that it reads before the main message.
        if ( !ifUnlessMessage.isEmpty() ) {
            totalMessage.prepend( ifUnlessMessage );
        }

        Map<String, LocalizeableObject> fieldsInvolved = null;

        // Without guard text, the subclass's field map is used as it is, keys included.
        if ( ifUnlessMessage.isEmpty() ) {
            fieldsInvolved = mainResult.getFieldsInvolved();
        } else {
            // build a new map so the ifUnlessMessage can be prepended to
            // each field message
            fieldsInvolved = new HashMap<>();
            Map<String, LocalizeableObject> mainFieldsInvolved = mainResult.getFieldsInvolved();
            if ( mainFieldsInvolved != null ) {
                for ( Map.Entry<String, LocalizeableObject> entry : mainFieldsInvolved.entrySet() ) {
                    String field = entry.getKey();
                    // we do not need the master field in fieldsInvolved
                    int index = field.indexOf( "." );
                    if ( index > -1 ) {
                        field = field.substring( 0, index );
                    }
                    // Each field message starts with its own copy of the guard text, followed by
                    // that field's message.
                    LocalizeableChain totalFieldMessage = new SimpleLocalizeableChain( ifUnlessMessage );
                    totalFieldMessage.append( entry.getValue() );
                    fieldsInvolved.put( field, totalFieldMessage );
                }
            }
        }

        // An empty chain is turned into null, so the null check on cached descriptions works as
        // intended.
        if ( totalMessage.isEmpty() ) {
            totalMessage = null;
        }

        EvaluationResult evaluationResult = new EvaluationResult( result, totalMessage, fieldsInvolved,
                mainResult.getLifetime() );

        if ( conditionResultCache != null ) {
            // cache the result for later use
            Lifetime lifetime = evaluationResult.getLifetime();
            // The lifetime comes from the main result, so only subclasses that pass a Lifetime to
            // createResult get cached.
            if ( lifetime != null ) {
                conditionResultCache
                        .put( application, getName(), evaluationResult, lifetime );
            }
        }

        return evaluationResult;
    }


    /**
     * Returns a True result to cut evaluation short, or null to let it go on, while appending the
     * explanation to ifUnlessMessage. If-conditions are evaluated first, asking for a message when
     * they are true; unless-conditions follow, asking for one when they are false.
     */
    private EvaluationResult evaluateIfUnless( ConditionContext context,
                                               LocalizeableChain ifUnlessMessage ) {

        List<EvaluationResult> ifResults = new ArrayList<>();

        if ( ifConditions != null ) {

            // all must return true to proceed with regular evaluation
            for ( Condition ifCondition : ifConditions ) {

                EvaluationResult ifResult = ifCondition.evaluate( context, ShowMessage.If.True );

                // Only False stops here. An Undecided if-condition is kept and its description
                // becomes part of the guard text.
                if ( ifResult.getResult() == ConditionResult.Type.False ) {
                    // whenever any of the if conditions return false, the result
                    // is set to true
                    return new EvaluationResult( ConditionResult.Type.True, null, null, null );
                }

                ifResults.add( ifResult );
            }
        }

        List<EvaluationResult> unlessResults = new ArrayList<>();

        if ( unlessConditions != null ) {

            for ( Condition unlessCondition : unlessConditions ) {

                EvaluationResult unlessResult = unlessCondition.evaluate( context, ShowMessage.If.False );

                // Any unless-condition that holds makes the whole condition True, whether or not
                // later guards would have held.
                if ( unlessResult.getResult() == ConditionResult.Type.True ) {

                    return new EvaluationResult( ConditionResult.Type.True, null, null, null );
                }

                unlessResults.add( unlessResult );
            }
        }

        if ( ifResults.size() > 0 ) {
            // With two ifs A and B and one unless C, the text becomes: if is valid, A, and, B,
            // unless is valid, C, then is valid.
            ifUnlessMessage.append( new LocalizedString( "Condition", "if is valid" ) );
        }

        LocalizedString sep = null;

        for ( EvaluationResult ifResult : ifResults ) {

            if ( sep != null ) {
                ifUnlessMessage.append( sep );
            }
            ifUnlessMessage.append( ifResult.getDescription() );
            sep = new LocalizedString( "Condition", "and" );
        }

        // The separator is reset so that the unless list does not begin with "and".
        sep = null;

        if ( unlessResults.size() > 0 ) {
            ifUnlessMessage.append( new LocalizedString( "Condition", "unless is valid" ) );
        }

        for ( EvaluationResult unlessResult : unlessResults ) {

            if ( sep != null ) {
                ifUnlessMessage.append( sep );
            }
            ifUnlessMessage.append( unlessResult.getDescription() );
            sep = new LocalizedString( "Condition", "and" );
        }

        if ( !ifUnlessMessage.isEmpty() ) {
            ifUnlessMessage.append( new LocalizedString( "Condition", "then is valid" ) );
        }

        // Getting here means no guard decided the outcome, so the caller goes on to the main
        // evaluation.
        return null;
    }


    /**
     * Implementations must apply negate themselves and must return a non-null result.
     */
    protected abstract EvaluationResult evaluateImpl( ConditionContext context, boolean negate,
            ShowMessage.If showMessageIf );


   @Override
   public void setDescription( LocalizeableObject description ) {

      // The field is protected, so subclasses read this value when they call createResult.
      this.fixedDescription = description;
   }

   public LocalizeableObject getDescription() {
        return fixedDescription;
    }


   @Override
   public void setIfConditions( List<Condition> ifConditions ) {

      // A null list means there are no if guards.
      this.ifConditions = ifConditions;
   }


   @Override
   public void setUnlessConditions( List<Condition> unlessConditions ) {

      this.unlessConditions = unlessConditions;
   }


    @Override
    public void setMultiClient( boolean multiClient ) {

        this.multiClient = multiClient;
    }


    @Override
    public boolean getMultiClient() {

        return multiClient;
    }
}
