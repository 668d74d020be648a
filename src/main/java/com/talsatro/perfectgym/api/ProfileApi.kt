package com.talsatro.perfectgym.api

/** The profile features' actions: club games, activities and integrations, goal and referrals. */
interface ProfileApi : GamesApi, ActivitiesApi, GoalApi
