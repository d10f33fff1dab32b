package com.zalmevik.baseutils.base

/** The presenter type a screen names as BaseActivity's type argument. */
open class BasePresenter

/** For screens that have no presenter. */
class Nil : BasePresenter()
