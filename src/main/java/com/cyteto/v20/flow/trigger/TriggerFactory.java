/*
 * Builds triggers from trigger configurations. The type name is resolved first. A CRON type yields
 * a CronTrigger with a condition built only if one is configured and active, and a MANUAL type
 * yields a PassiveTrigger. Any other type is refused. The tap is built afterwards from the tap
 * configuration, when one is present, and attached with activate. Failures are wrapped in
 * ApplicationException with a localized message.
 */
package com.cyteto.v20.flow.trigger;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.config.ConditionConfigRealm;
import com.cyteto.v20.condition.config.ConditionFactory;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.TapConfig;
import com.cyteto.v20.flow.Trigger;
import com.cyteto.v20.flow.TriggerConfig;
import com.cyteto.v20.flow.constants.TriggerType;
import com.cyteto.v20.flow.tap.TapFactory;
import com.cyteto.v20.locale.LocalizedString;

/** Creates trigger
	*/
public class TriggerFactory implements ServerComponent {

	private ConditionFactory conditionFactory;
	private TapFactory tapFactory;

	public TriggerFactory( ConditionFactory conditionFactory,
							ConditionConfigRealm conditionConfigRealm,
							TapFactory tapFactory ) {

		this.conditionFactory = conditionFactory;
		this.tapFactory = tapFactory;

	}

	public void reload() {

		// nothing to excecute here

	}

	/** Loads a trigger and its
		* dependencies (condition, 
		* tap). 
		*/
	public Trigger createTrigger( TriggerConfig config, 
									FlowContext context ) 
									throws ApplicationException {

		TriggerType type = null;
		try {

			// An unknown type name surfaces as ClassNotFoundException and is rethrown with that
			// name in the message.
			type = TriggerType.forName( config.getType() );

		} catch( ClassNotFoundException ex ) {

			throw new ApplicationException( ex,
				new LocalizedString( "System", 
									"Invalid trigger type '$0'", 
									config.getType() ) );

		}

		Trigger result;
		
		if( type == TriggerType.CRON ) {

			try {

				ConditionConfig conditionConfig = config.getCondition();
				Condition condition = null;
				// A condition is built only when one is configured and marked active. Otherwise
				// the cron trigger fires on every scheduled run.
				if( conditionConfig != null && conditionConfig.getActive() ) {

					condition = conditionFactory.createCondition( "0", conditionConfig );

				}

				// The cron trigger starts without a tap. It and the manual trigger both receive
				// their tap in the step below.
				result = new CronTrigger( context, config.getName(), 
										config.getCronExpression(),
										condition );

			} catch( Exception ex ) {

				// Any exception in this branch, including one from constructing the CronTrigger
				// itself, is reported as an error loading the trigger condition.
				throw new ApplicationException( ex,
					new LocalizedString( "System", 
										"Error loading trigger condition" ) );

			}

		} else if( type == TriggerType.MANUAL ) {

			result = new PassiveTrigger();

		} else {

			// Types other than CRON and MANUAL are refused here.
			throw new ApplicationException( 
				new LocalizedString( "System", 
									"Unsupported trigger type '$0'", 
									type.getName() ) );

		}

		try {

			TapConfig tapConfig = config.getTap();
			// With no tap configuration, the trigger is returned without a tap, and one must be
			// attached through activate before it can fire.
			if( tapConfig != null ) {

				Tap tap = tapFactory.createTap( tapConfig );
				// Whatever createTap returns is attached as is, replacing the null tap set at
				// construction.
				result.activate( tap );

			}

		} catch( DataNotFoundException ex ) {

			throw new ApplicationException( ex,
				new LocalizedString( "System", 
									"Cannot load tap configuration" ) );

		}

		return result;

	}

}
